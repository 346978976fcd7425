/*
 * Parcelable creator for IntentForwarder: it rebuilds an instance by passing the Parcel to
 * IntentForwarder's Parcel constructor and allocates typed arrays, with the untyped interface
 * methods delegating to the typed helpers.
 */
package com.htc.apputil;

import android.os.Parcel;
import android.os.Parcelable;

final class IntentForwarderCreator implements Parcelable.Creator {
    @Override
    public Object createFromParcel(Parcel in) {
        return fromParcel(in);
    }
    
    @Override
    public Object[] newArray(int size) {
        return createArray(size);
    }

    public IntentForwarder fromParcel(Parcel src) {
        return new IntentForwarder(src);
    }

    public IntentForwarder[] createArray(int size) {
        return new IntentForwarder[size];
    }

}
