/*
 * A Parcelable.Creator that rebuilds a ParcelableRequest from a parcel and makes ParcelableRequest
 * arrays of the requested size.
 */
package com.htc.apputil2;

import android.os.Parcel;
import android.os.Parcelable;

final class ParcelableRequestCreator implements Parcelable.Creator
{
    @Override
    public Object createFromParcel(Parcel parcel)
    {
        return new ParcelableRequest(parcel);
    }

    @Override
    public Object[] newArray(int size)
    {
        return new ParcelableRequest[size];
    }
}
