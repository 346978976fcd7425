package com.htc.telecomm.events;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Parcelable;

import com.htc.apputil2.ApiCall;
import com.htc.apputil2.SystemProperty;
import com.htc.apputil2.cmd.IntentReceiver;
import com.htc.telecomm.HtcDefinition;

/**
 * Base class of the intent receivers, turning an intent or uri values into parcelables.
 */
public class BaseIntentReceiver extends IntentReceiver {

    /**
     * Fake mode, which gives the debug (fake) receivers their actions: on where the system
     * property persist.mdfake.telecomm is 1, as a developer sets it on a device.
     */
    public static boolean isFakeEnabled() {
        return "1".equals(new SystemProperty().getProperty("persist.mdfake.telecomm"));
    }

    /** get intent value array, used when no records are built from "getIntentClasses". */
    public ApiCall[] getIntentValues(Long count, Intent intent, StringBuilder trace) {
        // Default: no value array. Subclasses override this or getIntentClasses to produce
        // records.
        return null;
    }

    /** get uri value array, used when no records are built from "getUriClasses". */
    public ApiCall[] getUriValues(Long count, Uri uri, ContentValues values, StringBuilder trace) {
        return null;
    }

    /** get bulk uri value array. */
    public ApiCall[] getBulkUriValues(Long count, Uri uri, ContentValues[] bulkValues, StringBuilder trace) {
        return null;
    }

    /**  get intent class array list. */
    public Class[] getIntentClasses(Long count, Intent intent, StringBuilder trace) {
        return null;
    }

    /** get uri class array list. */
    public Class[] getUriClasses(Long count, Uri uri, ContentValues values, StringBuilder trace) {
        return null;
    }

    @Override
    public Class resolveClass(StringBuilder uri, StringBuilder type) {
        if(uri != null)
            uri.append("com.htc.telecomm.intent.REQUEST");
        if(type != null)
            type.append("RequestParcel");
        return HtcDefinition.TELECOMM_SERVICE_CLASS;
    }

    @Override
    public Parcelable[] fromIntent(Long count, Intent intent, StringBuilder trace) {
        // trace must not be null here, unlike the uri paths, which handle a null trace.
        trace.append(getAction());

        Class[] classes = null;
        try {
            // Any exception from getIntentClasses is swallowed and leaves classes null.
            classes = getIntentClasses(count, intent, trace);
        } catch (Throwable tx) {}
        Parcelable[] records = fromClasses(count, classes, intent.getExtras());
        // The value array is consulted only when the class path built no records.
        if(records == null)
            records = fromParcelables(count, getIntentValues(count, intent, trace));
        return records;
    }

    @Override
    public Parcelable[] fromValues(Long count, Uri uri, ContentValues values, StringBuilder trace) {
        final int uid = Binder.getCallingUid();
        // Only this process's uid or the radio uid may use the uri path. Every other caller is
        // refused.
        if (isOwnUid(uid) || isRadioUid(uid)) {
            Class[] classes = null;
            try {
                classes = getUriClasses(count, uri, values, trace);
            } catch (Throwable tx) {}
            Parcelable[] records = fromClasses(count, classes, null);
            if(records == null)
                records = fromParcelables(count, getUriValues(count, uri, values, trace));
            return records;
        }

        // With no trace the refusal is thrown as a SecurityException. With a trace it is appended
        // there and null is returned.
        if(trace == null)
            throw new SecurityException(appendCaller(null, getContext()) + " not allowed");
        appendCaller(trace, getContext());
        trace.append(" not allowed");
        return null;
    }

    @Override
    public Parcelable[] fromValuesArray(Long count, Uri uri, ContentValues[] values, StringBuilder trace) {
        final int uid = Binder.getCallingUid();
        // Bulk values have no class path. Only getBulkUriValues is used.
        if (isOwnUid(uid) || isRadioUid(uid))
            return fromParcelables(count, getBulkUriValues(count, uri, values, trace));

        if(trace == null)
            throw new SecurityException(appendCaller(null, getContext()) + " not allowed");
        appendCaller(trace, getContext());
        trace.append(" not allowed");
        return null;
    }

}
