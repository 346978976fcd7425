/*
 * Parcelable.Creator that rebuilds IntentForwarder objects through their Parcel constructor and
 * allocates typed arrays of them. The untyped interface methods just delegate to the typed create
 * and newArrayOf.
 */
package com.htc.apputil2;

import android.os.Parcel;
import android.os.Parcelable;

final class IntentForwarderCreator implements Parcelable.Creator
{
    @Override
    public Object createFromParcel(Parcel parcel)
    {
        return create(parcel);
    }

    @Override
    public Object[] newArray(int size)
    {
        return newArrayOf(size);
    }

    public IntentForwarder create(Parcel parcel)
    {
        return new IntentForwarder(parcel);
    }

    public IntentForwarder[] newArrayOf(int size)
    {
        return new IntentForwarder[size];
    }
}
