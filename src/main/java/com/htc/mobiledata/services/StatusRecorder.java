/*
 * Binds one ProviderStore, built from the type and name, to a ProviderSession and reports on it.
 * evaluate loads the stored status, copies its parts into the public fields, and writes a compact
 * description into an optional caller-supplied StringBuilder. The evaluateWith* methods save a
 * value together with a date or an elapsed time. Every method returns false when its load or save
 * fails and then appends errText if it is given. The constructor throws
 * UnsupportedOperationException when the session is null.
 */
package com.htc.mobiledata.services;

import android.os.SystemClock;
import android.text.TextUtils;

import com.htc.apputil.ProviderSession;
import com.htc.apputil.ProviderStore;

import java.util.Date;

/**
 * Utility class to maintain operations for a {@code StatusHolder}.
 */
public class StatusRecorder {
    /**
     * Filled by evaluate from the last successful load; a failed load or a throwing getter leaves
     * the earlier values in place.
     */
    public String statusText;
    public Long count, elapsedTime;
    public Date timestamp;
    public Boolean valid;

    private String name;
    private Enum type;
    private ProviderSession service;

    private ProviderStore statusHelper;

    public StatusRecorder(final Enum type, final ProviderSession service, final String name) {
        this.service = service;
        this.type = type;
        this.name = name;
        // Runs before the session check, so the store is built even when the constructor goes on
        // to throw.
        this.initStatus();
        if (this.service == null) {
            throw new UnsupportedOperationException("no ss");
        }
        if (this.statusHelper == null) {
            throw new UnsupportedOperationException("helper init failed");
        }
    }

    private void initStatus() {
        this.statusHelper = new ProviderStore("status", this.type, this.name);
        return;
    }

    /**
     * Loads the status and appends a description of it to the StringBuilder.
     */
    public boolean evaluate(final StringBuilder sb, final String errText) {
        boolean result = false;
        // Both are set by the constructor, so this guard only matters if a constructor check is
        // bypassed.
        if (this.service != null && this.statusHelper != null) {
            try {
                result = this.statusHelper.load(this.service);
                if (result) {
                    this.statusText = this.statusHelper.getStatusText();
                    if (sb != null) {
                        // errText prefixes the description on success as well as on failure, for
                        // example " errText statusText@...".
                        if (!TextUtils.isEmpty(errText)) {
                            sb.append(' ');
                            sb.append(errText);
                        }
                        sb.append(' ');
                        sb.append(this.statusText);
                    }
                    // The count and valid getters are optional, and a throw from either is
                    // ignored.
                    try {
                        this.count = this.statusHelper.getCount();
                    }
                    catch (Throwable err) {
                    }
                    try {
                        this.valid = this.statusHelper.isValid();
                    }
                    catch (Throwable err) {
                    }
                    // The resolved time decides the suffix: a Date is formatted for the log, a
                    // Long is shown as age, and any other object is printed raw.
                    Object time = ((com.htc.apputil.StatusHolder) this.statusHelper).getResolved(false);
                    if (time != null) {
                        if (sb != null) {
                            sb.append('@');
                        }
                        // Only the matching field is updated, so timestamp and elapsedTime can
                        // hold values from different loads.
                        if (time instanceof Date) {
                            this.timestamp = (Date) time;
                            if (sb != null) {
                                sb.append(new com.htc.apputil.DateFormatter(null).formatLog((Date) time));
                            }
                        }
                        else {
                            if (time instanceof Long) {
                                this.elapsedTime = ((Long) time);
                                if (sb != null) {
                                    // "x{hex}" or "x-{hex}" for negative
                                    sb.append('x');
                                    // The Long is treated as an elapsedRealtime reading. For
                                    // example, now 10000 and time 9000 give diff 1000 and the
                                    // suffix "@x3e8"; time 11000 gives "@x-3e8".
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
                                    // A second '@' is appended here, so this case reads "@@"
                                    // followed by the value from getResolved(true).
                                    sb.append('@');
                                    sb.append(((com.htc.apputil.StatusHolder) this.statusHelper).getResolved(true));
                                }
                            }
                        }
                    } // (time != null)
                }
                else {
                    if (sb != null) {
                        if (!TextUtils.isEmpty(errText)) {
                            sb.append(' ');
                            sb.append(errText);
                        }
                        // " x" marks a failed load in the description.
                        sb.append(" x");
                    }

                }
            }
            catch (UnsupportedOperationException uoe) {
                if (sb != null) {
                    sb.append(" invalid operation:" + uoe.toString());
                }
                result = false;
            }
        }
        return (result);
    }

    /**
     * Saves name as a string stamped with date; nothing is appended on success.
     */
    public boolean evaluateWithDate(final String name, final Date date, final StringBuilder sb, final String errText) {
        boolean result = false;
        if (this.service != null && this.statusHelper != null) {
            result = this.statusHelper.saveStringAt(this.service, name, date);
            if (!result) {
                if (sb != null && !TextUtils.isEmpty(errText)) {
                    sb.append(' ');
                    sb.append(errText);
                }
            }
        }
        return (result);
    }

    /**
     * Saves name as a string stamped with an elapsed-time value instead of a Date.
     */
    public boolean evaluateWithLong(final String name, final Long elapsed, final StringBuilder sb, final String errText) {
        boolean result = false;
        if (this.service != null && this.statusHelper != null) {
            result = this.statusHelper.saveStringTimed(this.service, name, elapsed);
            if (!result) {
                if (sb != null && !TextUtils.isEmpty(errText)) {
                    sb.append(' ');
                    sb.append(errText);
                }

            }
        }
        return (result);
    }

    /**
     * Saves a Long value stamped with date; on failure only errText is appended.
     */
    public boolean evaluateLongWithDate(final Long longId, final Date date, final StringBuilder sb, final String errText) {
        boolean result = false;
        if (this.service != null && this.statusHelper != null) {
            result = this.statusHelper.saveLongAt(this.service, longId, date);
            if (!result) {
                if (sb != null && !TextUtils.isEmpty(errText)) {
                    sb.append(' ');
                    sb.append(errText);
                }
            }
        }
        return (result);
    }

    /**
     * Saves a Boolean value stamped with date; as with the other save methods, false also covers a
     * missing session or store.
     */
    public boolean evaluateBooleanWithDate(final Boolean valot, final Date date, final StringBuilder sb, final String errText) {
        boolean result = false;
        if (this.service != null && this.statusHelper != null) {
            result = this.statusHelper.saveBoolAt(this.service, valot, date);
            if (!result) {
                if (sb != null && !TextUtils.isEmpty(errText)) {
                    sb.append(' ');
                    sb.append(errText);
                }

            }
        }
        return (result);
    }

}
