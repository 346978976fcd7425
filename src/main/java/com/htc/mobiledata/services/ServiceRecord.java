package com.htc.mobiledata.services;

import android.os.SystemClock;

import com.htc.apputil.DateFormatter;

import java.util.Date;

/**
 * Base class for housekeeping records in the SIM-State service <br>
 */
// package-protected
class ServiceRecord {
    public Date timestamp; // real time
    public Long startElapsed; // elapsed real time
    public Long rawCode;
    public Long majorCode; // major code
    public Long minorCode; // minor code
    public String message;
    public String info;
    public byte[] payload;
    public Throwable error; // associated error, if any

    /** The API level the device is running. */
    public int apiLevel;

    /**
     * Constructs a new ServiceRecord
     *
     * @param level the API level
     */
    ServiceRecord(int level) {
        this.apiLevel = level;
    }

    /**
     * Tests whether the specified records have the same major state code.
     *
     * @param other the record to check against this one
     *
     * @return true if the records have the same state code, else false
     */
    public boolean hasSameCode(ServiceRecord other) {
        // A null major code counts as 0. A record without one therefore matches a record whose
        // major code is 0. A null other is treated the same way.
        long major = (majorCode != null) ? (long)majorCode : 0;
        long cmp = (other != null) && (other.majorCode != null) ? (long)other.majorCode : 0;

        return (major == cmp);
    }

    /**
     * Appends the timing information of this record to the specified message.
     *
     * @param sb the message as a string builder
     */
    public void appendTiming(StringBuilder sb) {
        if (sb != null) {
            // The elapsed start time wins over the wall-clock timestamp. It prints as hex
            // milliseconds since start: 4096 ms gives "@x1000".
            if (startElapsed != null) {
                sb.append("@x");
                sb.append(Long.toHexString(SystemClock.elapsedRealtime() - startElapsed));
            } else if (timestamp != null) {
                // This branch is reached only when there is no elapsed start but there is a
                // timestamp. With neither set, nothing is appended.
                DateFormatter df = new DateFormatter(null);
                sb.append('@');
                sb.append(df.formatLog(timestamp));
            }
        }
    }

    /**
     * Appends the state codes of this record to the specified message.
     *
     * @param sb the message as a string builder
     */
    public void appendCodes(StringBuilder sb) {
        if ((majorCode != null) || (minorCode != null)) {
            sb.append('(');
            // The major code is cast to int, so only its low 32 bits are printed.
            if (majorCode != null) sb.append((int)(long)majorCode);
            // The ".minor" part is written only on LOLLIPOP and later, and then even when
            // minorCode is null.
            if (apiLevel >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                sb.append('.');
                SimQueryService.appendHexLong(sb, minorCode);
            }
            sb.append(')');
        }
    }
} // class ServiceRecord
