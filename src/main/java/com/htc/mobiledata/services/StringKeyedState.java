/*
 * Tracks one String value together with the elapsed-realtime stamp of its last change, persisted
 * through a StatusResult helper from the shared MdServiceComponent. The constructor obtains the
 * helper and its ProviderStore handle and throws any error it meets. describe loads statusText and
 * elapsedTime from the helper while nothing is cached, and later only logs the cached value and
 * its age. update writes through the helper only on the first use, after a failed write, or when
 * the text changes, and callers read key directly afterwards.
 */
package com.htc.mobiledata.services;

import android.os.SystemClock;
import android.text.TextUtils;

import com.htc.apputil.ProviderStore;

/**
 * perform comparison for String value with pre-value and detect changes
 */
class StringKeyedState {
    private MdServiceComponent module;
    private String name;
    private ProviderStore helperHandle;
    /**
     * null means not loaded yet or last write failed; either case makes describe reload and update
     * write.
     */
    private Long stamp; //elapsedRealtime of last update
    String key;
    private StatusResult helper;

    /**
     * Errors from a null module, getSetting or createStatus are rethrown unchecked with their
     * original type; the error field is checked again after createStatus so that any error present
     * then is thrown.
     */
    StringKeyedState(final MdServiceComponent module, final Enum helperCode, final String helperDe) {
        try {
            this.module= module;
            this.name= helperDe;
            if (null != this.module)
                this.helper= this.module.getSetting(helperCode, this.name);
            else
                throw new IllegalArgumentException("no shared module");
            if (this.helper.error== null)
                this.helperHandle= this.helper.createStatus();
            if (this.helper.error!= null) {
                throw this.helper.error;
            }
        }
        catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * @return error or null
     */
    final Throwable describe(final String helperName, final StringBuilder logInfo) {
        Throwable ret= null;
        if (this.stamp!= null) {
            if (logInfo!= null) {
                if (!TextUtils.isEmpty(helperName))
                    logInfo.append(' ').append(helperName);
                // A null key is logged as (c-null), which keeps it distinct from the text "null".
                if (this.key!= null)
                    logInfo.append(" (c)").append(this.key);
                else
                    logInfo.append(" (c-null)");
                logInfo.append("@x").append(Long.toHexString(this.stamp - SystemClock.elapsedRealtime()));
            }
        } //else not started
        else if ((null!= this.helper) && (null!= this.helperHandle)) {
            // On error stamp stays null, so the next describe tries the load again.
            this.helper.evaluate(this.helperHandle, logInfo, helperName);
            if (this.helper.error== null) {
                this.key= this.helper.statusText;
                this.stamp= this.helper.elapsedTime;
            }
            else
                ret= this.helper.error;
        }
        else
            ret= new IllegalStateException("helper missing");
        return ret;
    }

    /**
     * set new value and dump status to log
     * @param elapsedTimestamp elapsed realtime of the value, or null for now
     * @return error or null
     */
    final Throwable update(final String nextValue, final Long elapsedTimestamp, final String helperName, final StringBuilder logInfo) {
        Throwable ret= null;
        boolean doDump= this.stamp== null;
        if (!doDump)
            doDump= !TextUtils.equals(this.key, nextValue);
        if (doDump) {
            //reduce diagnostic messages for update duplications
            this.key= nextValue;
            this.stamp= elapsedTimestamp;
            if (this.stamp== null)
                this.stamp= SystemClock.elapsedRealtime();
            if (null != this.helper && null != this.helperHandle) {
                final String keyInfo= this.key;
                this.helper.evaluateWithLong(this.helperHandle, keyInfo, this.stamp, logInfo, helperName);
                ret= this.helper.error;
            }
            else
                ret= new IllegalStateException("helper missing");
            // Resetting the stamp after a failed write makes the next update write again, even for
            // the same text.
            if (ret!= null)
                this.stamp= null;
        }
        return ret;
    }

    /**
     * Erasure turns the cast into a no-op, so checked throwables escape undeclared; the return
     * type allows throw sneakyThrow(t).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }

} //class StringKeyedState
