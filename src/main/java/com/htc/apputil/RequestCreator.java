/*
 * A Parcelable.Creator for ServiceRequest._ServiceComponent.Request. The untyped callbacks forward
 * to typed helpers. One builds a Request from the parcel's contents; the other allocates a Request
 * array of the given size.
 */
package com.htc.apputil;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Raw Creator whose two callbacks delegate to typed helpers building ServiceRequest._ServiceComponent.Request objects.
 */
final class RequestCreator implements Parcelable.Creator {
    @Override
    public Object createFromParcel(Parcel in) {
        return fromParcel(in);
    }
    
    @Override
    public Object[] newArray(int size) {
        return createArray(size);
    }

    public ServiceRequest._ServiceComponent.Request fromParcel(Parcel src) {
        return new ServiceRequest._ServiceComponent.Request(src);
    }

    public ServiceRequest._ServiceComponent.Request[] createArray(int size) {
        return new ServiceRequest._ServiceComponent.Request[size];
    }

}
