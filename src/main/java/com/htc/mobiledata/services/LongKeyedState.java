/*
 * Keeps one long value together with the elapsed-realtime stamp of its last change, stored through
 * a StatusResult helper obtained from the shared MdServiceComponent. The constructor fetches the
 * helper and creates its ProviderStore handle. describe loads the stored code and time from the
 * helper on first use and afterwards only logs the cached pair. update writes through the helper
 * only when nothing is loaded yet or the value differs from the cached one. Callers read the
 * package-visible key field directly after calling describe or update.
 */
package com.htc.mobiledata.services;

import android.os.SystemClock;
import android.text.TextUtils;

import com.htc.apputil.ProviderStore;

/**
 * perform comparison for long numeric value with pre-value and detect changes
 */
class LongKeyedState {
    private MdServiceComponent module;
    private String name;
    private ProviderStore helperHandle;
    /**
     * Also serves as the loaded flag: null means nothing has been loaded yet or the last write
     * failed, which makes the next describe reload and the next update write.
     */
    private Long stamp; //elapsedRealtime of last update
    /**
     * null is a legal value meaning no code is stored; update compares it by value, not by
     * reference.
     */
    Long key;
    private StatusResult helper;

    /**
     * Any failure, including a null module or an error the helper reports, leaves the constructor
     * unchecked through sneakyThrow with its original type. createStatus runs only when getSetting
     * left no error, and the error is checked again afterwards so that any error present at that
     * point is thrown.
     */
    LongKeyedState(final MdServiceComponent module, final Enum helperCode, final String helperDe) {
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
                // The age is printed in hex as stamp minus the current elapsed realtime.
                logInfo.append(" (c)").append(this.key).append("@x").append(Long.toHexString(this.stamp - SystemClock.elapsedRealtime()));
            }
        } //else not started
        else if ((null!= this.helper) && (null!= this.helperHandle)) {
            // First use loads the stored code and time; on error stamp stays null, so the next
            // call tries again.
            this.helper.evaluate(this.helperHandle, logInfo, helperName);
            if (this.helper.error== null) {
                this.key= this.helper.code;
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
    final Throwable update(final Long nextValue, final Long elapsedTimestamp, final String helperName, final StringBuilder logInfo) {
        Throwable ret= null;
        boolean doDump= this.stamp== null;
        if (!doDump)
            doDump= (this.key== null)? (nextValue!= null): (nextValue== null || this.key.longValue()!= nextValue.longValue());
        if (doDump) {
            //reduce diagnostic messages for update duplications
            this.key= nextValue;
            this.stamp= elapsedTimestamp;
            if (this.stamp== null)
                this.stamp= SystemClock.elapsedRealtime();
            if ((null!= this.helper) && (null!= this.helperHandle)) {
                final String keyInfo= (this.key!= null)? this.key.toString(): null;
                this.helper.evaluateWithLong(this.helperHandle, keyInfo, this.stamp, logInfo, helperName);
                ret= this.helper.error;
            }
            else
                ret= new IllegalStateException("helper missing");
            // After a failed write stamp is reset, so the same value is written again on the next
            // update.
            if (ret!= null)
                this.stamp= null;
        }
        return ret;
    }

    /**
     * The generic cast is erased, so checked throwables pass without being declared; the return
     * type lets callers write throw sneakyThrow(t).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }

} //class LongKeyedState
