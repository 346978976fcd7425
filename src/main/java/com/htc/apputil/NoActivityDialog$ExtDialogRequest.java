/*
 * Carries one dialog request between processes and across activity restarts as a Parcelable: a
 * multi-user flag, the enabled flag, the elapsed-realtime stamp of the request and an optional
 * parameter bundle. The parcel constructor reads the fields in exactly the order writeToParcel
 * writes them. equals and toString let the activity compare and log requests.
 */
package com.htc.apputil;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/*package*/ class NoActivityDialog$ExtDialogRequest implements Parcelable {
    boolean multiUser;
    boolean enabled;
    long time;
    Bundle params;

    NoActivityDialog$ExtDialogRequest() {
    }

    @Override
    public boolean equals(Object o) {
        boolean ret = true;
        NoActivityDialog$ExtDialogRequest obj;

        if (o != null && o instanceof NoActivityDialog$ExtDialogRequest) {
            obj = (NoActivityDialog$ExtDialogRequest) o;
        } else {
            obj = null;
            ret = false;
        }

        if (ret) {
            ret = multiUser == obj.multiUser && enabled == obj.enabled
                       && time == obj.time;
        }

        // Bundles are compared only by presence, so two requests whose bundles are both non-null
        // count as equal whatever the bundles hold.
        if (ret) {
            if (params != null) {
                ret = obj.params != null;
            } else {
                ret = obj.params == null;
            }
        }
        return ret;
    }

    @Override
    public String toString() {
        // Example: enabled, multi-user, with params and time 255 gives "+m..@ff"; disabled,
        // single-user, no params and time 16 gives "-@10".
        StringBuilder buf = new StringBuilder();
        buf.append(enabled ? '+' : '-');
        if (multiUser) {
            buf.append('m');
        }
        if (params != null) {
            buf.append("..");
        }
        buf.append('@').append(Long.toHexString(time));
        return buf.toString();
    }

    NoActivityDialog$ExtDialogRequest(Parcel in) {
        multiUser = in.readByte() != 0;
        enabled = in.readByte() != 0;
        time = in.readLong();
        params = in.readBundle();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeByte((byte) (multiUser ? 1 : 0));
        out.writeByte((byte) (enabled ? 1 : 0));
        out.writeLong(time);
        out.writeBundle(params);
    }

    public static final Parcelable.Creator CREATOR = new ExtDialogRequestCreator();
}
