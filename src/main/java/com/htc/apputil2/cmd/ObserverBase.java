package com.htc.apputil2.cmd;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Parcelable;

import com.htc.apputil2.Operation;

import java.util.LinkedList;

/**
 * A registrant of a content URI: OBSERVER_* describe the URI it watches, and a change of that URI
 * (MESSENGER_RECEIVED_PARCEL with the changed Uri, the time and a log buffer) becomes the
 * parcels of queryParcels.
 */
public class ObserverBase extends PrivateRegistrant {

    public String getObserverAuthority() {
        return null;
    }

    public LinkedList getObserverPaths() {
        return null;
    }

    public Parcelable[] queryParcels(Long time, Uri uri, StringBuilder msg) {
        return null;
    }

    @Override
    public Object invoke(Operation op, Object... args) {
        switch (op) {
            case OBSERVER_SCHEME:
                return ContentResolver.SCHEME_CONTENT;
            case OBSERVER_AUTHORITY:
                return getObserverAuthority();
            case OBSERVER_PATHS:
                return getObserverPaths();
            case OBSERVER_USER_ID:
                return null;
            case MESSENGER_RECEIVED_PARCEL:
                Uri uri = null;
                try {
                    uri = getArg(0, Uri.class, args);
                } catch (Throwable e) { }
                Long time = null;
                try {
                    time = getArg(1, Long.class, args);
                } catch (Throwable e) { }
                StringBuilder msg = null;
                try {
                    msg = getArg(2, StringBuilder.class, args);
                } catch (Throwable e) { }
                return removeNulls(queryParcels(time, uri, msg));
            default:
                return super.invoke(op, args);
        }
    }
}
