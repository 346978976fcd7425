/*
 * Observer that answers parcel queries only for callers whose Binder uid passes isOwnUid or
 * isRadioUid. Allowed callers get registrants built from getClasses, or from getParcels when that
 * yields null; both return null here, so subclasses override them to supply content.
 */
package com.htc.telecomm.pco;

import android.net.Uri;
import android.os.Binder;
import android.os.Parcelable;

import com.htc.apputil2.ApiCall;
import com.htc.apputil2.cmd.ObserverBase;

public class PcoObserver extends ObserverBase {
    public Class[] getClasses(Long execId, Uri uri, StringBuilder ret) {
        return null;
    }

    public ApiCall[] getParcels(Long execId, Uri uri, StringBuilder ret) {
        return null;
    }

    @Override
    public Parcelable[] queryParcels(Long execId, Uri uri, StringBuilder error) {
        Parcelable[] parcels = null;
        Class[] classes = null;
        // Read before any work because it identifies the remote caller of the current Binder
        // transaction.
        final int calling = Binder.getCallingUid();
        // callers passing neither uid check are refused
        if (isOwnUid(calling) || isRadioUid(calling)) {
            // for the derived class to fill in
            // wrap in a try/catch block to ignore exceptions
            try {
                classes = getClasses(execId, uri, error);
            } catch (Throwable t) {
                // ignore errors
            }
            parcels = createRegistrants(execId, classes);
            if (parcels == null) {
                // Second source, tried only when the class-based path gives null.
                parcels = createRegistrants(execId, getParcels(execId, uri, error));
            }
        } else {
            // With an error builder the refusal is described in it and null is returned; without
            // one the refusal throws SecurityException.
            if (error != null) {
                appendCaller(error, getContext());
                error.append(" not allowed");
            } else {
                throw new SecurityException(appendCaller(null, getContext()) + " not allowed");
            }
        }
        return parcels;
    }
}
