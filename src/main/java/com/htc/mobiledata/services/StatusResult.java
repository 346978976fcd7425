/*
 * Offers the same load and save reporting as StatusRecorder, but the caller passes the
 * ProviderStore into each call, typically one returned by createStatus. Failures are recorded in
 * the error field instead of being thrown. The evaluate methods return false only when the session
 * or store is null; otherwise they return true even when the load or save failed, so callers must
 * check error. The type and name must be set before createStatus, and the session before any
 * evaluate call.
 */
package com.htc.mobiledata.services;

import android.os.SystemClock;
import android.text.TextUtils;

import java.util.Date;

/**
 * Class to wrap the result and record operations.
 */
public class StatusResult {
    public String statusText;
    public Long code, elapsedTime;
    public Date timestamp;
    public Throwable error;

    /**
     * Package-private; must be assigned before use, because createStatus and the evaluate methods
     * read them.
     */
    String name;
    Enum type;
    com.htc.apputil.ProviderSession service;

    /**
     * Clears error first. If building the store throws, it returns null with error holding the
     * cause.
     */
    public com.htc.apputil.ProviderStore createStatus() {
        this.error = null;
        try {
            return new com.htc.apputil.ProviderStore("status", this.type, this.name);
        }
        catch (Throwable err) {
            this.error = err;
            return null;
        }
    }

    /**
     * Loads the status and appends a description of it to the StringBuilder.
     */
    public boolean evaluate(final com.htc.apputil.ProviderStore status, final StringBuilder sb, final String errText) {
        if (this.service == null || status == null) {
            return false;
        }
        // Resetting here makes error reflect only this call.
        this.error = null;
        try {
            if (status.load(this.service)) {
                this.statusText = status.getStatusText();
                if (sb != null) {
                    if (!TextUtils.isEmpty(errText)) {
                        sb.append(' ');
                        sb.append(errText);
                    }
                    sb.append(' ');
                    sb.append(this.statusText);
                }
                try {
                    // The stored count goes into code here; unlike StatusRecorder, no validity
                    // flag is read.
                    this.code = status.getCount();
                }
                catch (Throwable err) {
                }
                // Uses the same suffix format as StatusRecorder: "@" plus a formatted Date,
                // "@x{hex}" for a Long age, or "@@" plus getResolved(true).
                Object time = ((com.htc.apputil.StatusHolder) status).getResolved(false);
                if (time != null) {
                    if (sb != null) {
                        sb.append('@');
                    }
                    if (time instanceof Date) {
                        this.timestamp = (Date) time;
                        if (sb != null) {
                            sb.append(new com.htc.apputil.DateFormatter(null).formatLog((Date) time));
                        }
                    }
                    else if (time instanceof Long) {
                        this.elapsedTime = ((Long) time);
                        if (sb != null) {
                            sb.append('x');
                            // format: 'x{hex}', or 'x-{hex}' representing a negative value
                            long diff = SystemClock.elapsedRealtime() - (Long) time;
                            if (diff < 0L) {
                                sb.append('-');
                                diff = -diff;
                            }
                            sb.append(Long.toHexString(diff));
                        }
                    }
                    else {
                        if (sb != null) {
                            sb.append('@');
                            sb.append(((com.htc.apputil.StatusHolder) status).getResolved(true));
                        }
                    }
                } // ( time != null)
            }
            else { // failed
                if (sb != null) {
                    if (!TextUtils.isEmpty(errText)) {
                        sb.append(' ');
                        sb.append(errText);
                    }
                    sb.append(" x");
                }
                // On a failed load the store's own error becomes the reported error.
                this.error = status.getError();
            }
        }
        catch (Throwable err) {
            // Catches every throwable, including a failed cast; sb may already hold part of the
            // description.
            this.error = err;
        }
        // True means only that the call ran; success is error == null.
        return true;
    }

    /**
     * Saves name as a string at date; a failed save sets error from the store and appends errText
     * if present.
     */
    public boolean evaluateWithDate(final com.htc.apputil.ProviderStore status, final String name, final Date date, final StringBuilder sb,
            final String errText) {
        if (this.service == null || status == null) {
            return false;
        }
        this.error = null;
        try {
            if (!status.saveStringAt(this.service, name, date)) {
                if (sb != null && !TextUtils.isEmpty(errText)) {
                    sb.append(' ');
                    sb.append(errText);
                }
                this.error = status.getError();
            }
        }
        catch (Throwable err) {
            this.error = err;
        }
        return true;
    }

    /**
     * Saves name with an elapsed-time value, reporting failure the same way as evaluateWithDate.
     */
    public boolean evaluateWithLong(final com.htc.apputil.ProviderStore status, final String name, final Long elapsed, final StringBuilder sb,
            final String errText) {
        if (this.service == null || status == null) {
            return false;
        }
        this.error = null;
        try {
            if (!status.saveStringTimed(this.service, name, elapsed)) {
                if (sb != null && !TextUtils.isEmpty(errText)) {
                    sb.append(' ');
                    sb.append(errText);
                }
                this.error = status.getError();
            }
        }
        catch (Throwable err) {
            this.error = err;
        }
        return true;
    }

}
