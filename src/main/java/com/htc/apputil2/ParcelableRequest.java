/*
 * Carries an ApiCall through a Parcel. Writing records the class name, canonical name and request
 * name, then lets the request write its own extras. Reading resolves the class from either name,
 * instantiates it with the request name, lets it read its extras and links it back to this
 * wrapper.
 */
package com.htc.apputil2;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

/**
 * Parcelable for requests whose classes are loaded dynamically.
 */
class ParcelableRequest implements Parcelable {

    // for creator
    ParcelableRequest(Parcel p) {
        Throwable error = null;
        // The binary class name is tried first, and the canonical name only if that fails. The
        // resolved class must be an ApiCall subclass.
        Class clazz = ServiceRequest.resolveClass(p.readString(), "unable to create class for ");
        String name = p.readString(); // canonical name
        if (clazz == null)
            clazz = ServiceRequest.resolveClass(name, "unable to create class from ");
        if (clazz != null && ApiCall.class.isAssignableFrom(clazz)) {
            request = ServiceRequest.createInstance(clazz, p.readString());
            if (request != null) {
                try {
                    request.readExtra(p);
                    request.parcelable = this; // link to parcelable
                } catch (Throwable t) {
                    request = null;
                    error = t;
                }
            }
        }
        // Moves the read position to the end of the parcel, so data not consumed by a failed or
        // unknown request is skipped.
        p.setDataPosition(p.dataSize()); // skip remained data
        // A failed read leaves request null rather than throwing; the name and any caught error
        // are logged.
        if (request == null)
            Log.e("SrvReqCompnt", "unable to create class for " + name, error);
    }

    ApiCall request;

    ParcelableRequest(ApiCall item) {
        this.request = item;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // A null request writes nothing at all, not even the class names.
        if (request != null) {
            dest.writeString(this.request.getClass().getName());
            dest.writeString(this.request.getClass().getCanonicalName());
            dest.writeString(this.request.name);
            this.request.writeExtra(dest, flags);
        } // else, write nothing
    }

    public static final Parcelable.Creator CREATOR = new ParcelableRequestCreator();

}
