/*
 * Fetches every IMSI through the phone extension on a worker thread, packs the values with the
 * pending request state into an RqojHtcSimInfo, and hands that object to the owner when the work
 * finishes. execute builds the result and onFinished delivers it, but only while the owner has a
 * handler. The request, requestList, resultCode and timestamp fields are copied straight into the
 * result, so they must be set before execute runs. request must also be non-null, because its name
 * is read.
 */
package com.htc.mobiledata.services;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.htc.apputil.ReflectionHelper;
import com.htc.apputil.ServiceRequest;
import com.htc.apputil.SystemPropertiesReader;
import com.htc.apputil.WorkRequest;
import com.htc.mobiledata.MobileDataUtils;

import java.util.LinkedList;

class AllImsiRequestTask extends WorkRequest {

    final SvcpHtcSimInfo owner;
    ServiceRequest._ServiceComponent.Request request;
    LinkedList requestList;
    /**
     * Carried into the result as its waitCount.
     */
    int resultCode;
    long timestamp;

    AllImsiRequestTask(final SvcpHtcSimInfo owner) {
        super();
        this.owner = owner;
    }

    @Override
    public Object execute(final WorkRequest task) {
        Bundle imsis = null;
        Throwable error = null;
        try {
            imsis = MobileDataUtils.callPhoneExtension(true, true,
                    "getAllIMSI", null);
        } catch (final Throwable ex) {
            // The unwrapped throwable is what gets logged further down, and imsis stays null.
            error = ReflectionHelper.unwrapThrowable(ex);
        }

        if (ServiceRequest._ServiceComponent.isVerbose()) {
            // developer override of the IMSI values via a system property
            final String fakeValue = new SystemPropertiesReader()
                    .getString("persist.mdfake.imsi_all");
            // Any non-empty value replaces the provider result and its error, but only in verbose
            // mode.
            if (!TextUtils.isEmpty(fakeValue)) {
                final StringBuilder sbLog = new StringBuilder();
                sbLog.append("[DEV] fake All IMSI:");
                // The literal text null simulates a failed lookup: there is no bundle, and an
                // error is set.
                if (fakeValue.equals("null")) {
                    imsis = null;
                    sbLog.append(" null");
                    error = new IllegalStateException("[DEV] fake All IMSI: null");
                } else {
                    imsis = new Bundle();
                    // Values map to imsiKeys by position, and any values beyond imsiKeys.length
                    // are dropped; for example, a,b fills the first two keys with a and b.
                    // String.split also drops trailing empty pieces.
                    final String[] imsiValues = fakeValue.split("[,]");
                    for (int i = 0; i < imsiValues.length
                            && i < SvcpHtcSimInfo.imsiKeys.length; ++i) {
                        imsis.putString(SvcpHtcSimInfo.imsiKeys[i], imsiValues[i]);
                        sbLog.append(' ').append(SvcpHtcSimInfo.imsiKeys[i]);
                        if (imsiValues[i] != null) {
                            sbLog.append('[').append(imsiValues[i]).append(']');
                        }
                    }
                    error = null;
                }
                Log.d(owner.getLogTag(), sbLog.toString());
            }
        }

        // The error takes priority. extras is null on failure, while a successful call that
        // returned nothing becomes an empty Bundle, so receivers can tell a failure apart from no
        // data.
        if (error != null) {
            owner.logDebug(request, "getAllIMSI", error);
            imsis = null;
        } else if (imsis == null) {
            imsis = new Bundle();
        }
        final SvcpHtcSimInfo.RqojHtcSimInfo info = new SvcpHtcSimInfo.RqojHtcSimInfo(owner,
                request.getName());
        info.request = request;
        info.pending = requestList;
        info.waitCount = resultCode;
        info.timestamp = timestamp;
        info.extras = imsis;
        return info;
    }

    @Override
    public void onFinished(final boolean wasCanceled) {
        // If the owner has no handler, the result is dropped without notice.
        if (owner.getHandler() != null) {
            final Object result = getValue();
            if (result != null && result instanceof SvcpHtcSimInfo.RqojHtcSimInfo) {
                owner.onSimInfoLoaded((SvcpHtcSimInfo.RqojHtcSimInfo) result);
            }
        }
    }

}
