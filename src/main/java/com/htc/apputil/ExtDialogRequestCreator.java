/*
 * A Parcelable.Creator for NoActivityDialog$ExtDialogRequest. The raw callbacks return Object and
 * pass straight to typed helpers. One helper builds a request from the parcel; the other makes an
 * empty array of the requested size.
 */
package com.htc.apputil;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Raw Creator whose two callbacks delegate to typed helpers building NoActivityDialog$ExtDialogRequest objects.
 */
final class ExtDialogRequestCreator implements Parcelable.Creator {
    @Override
    public Object createFromParcel(Parcel in) {
        return fromParcel(in);
    }
    
    @Override
    public Object[] newArray(int size) {
        return createArray(size);
    }

    public NoActivityDialog$ExtDialogRequest fromParcel(Parcel src) {
        return new NoActivityDialog$ExtDialogRequest(src);
    }

    public NoActivityDialog$ExtDialogRequest[] createArray(int size) {
        return new NoActivityDialog$ExtDialogRequest[size];
    }

}
