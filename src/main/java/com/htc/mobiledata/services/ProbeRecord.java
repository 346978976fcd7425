package com.htc.mobiledata.services;

import android.text.TextUtils;

/**
 * Housekeeping record for SIM states in the SIM-State service <br>
 */
// package-protected
class ProbeRecord extends ServiceRecord {

    Boolean state;
    Long retryCount;

    String imsi;
    String iccid;
    String extra;
    byte[] blobKey;
    byte[] blobValue;

    /**
     * Constructs a new ProbeRecord
     *
     * @param level the API level
     */
    ProbeRecord(int level) {
        super(level);
    }

    /**
     * Tests whether the specified SIM probe record is from the same SIM as this one.
     *
     * @param other the SIM to check against this one
     *
     * @return true if the SIMs are identical, else false
     */
    final boolean matchesSource(ProbeRecord other) {
        boolean isMatched = true;

        // A record with neither IMSI nor ICCID matches a null other or another record lacking
        // both. Otherwise both fields must be equal. Here null and empty differ, and a null other
        // never matches.
        if (TextUtils.isEmpty(imsi) && TextUtils.isEmpty(iccid)) {
            if ((other != null) && (!TextUtils.isEmpty(other.imsi) || !TextUtils.isEmpty(other.iccid))) {
                isMatched = false;
            }
        } else if (other != null) {
            isMatched = TextUtils.equals(imsi, other.imsi) && TextUtils.equals(iccid, other.iccid);
        } else {
            isMatched = false;
        }

        return isMatched;
    }

    /**
     * Tests whether this SIM is incomplete, i.e. its identity data is not available.
     *
     * @return true if the SIM is incomplete, else false
     */
    final boolean isIncomplete() {
        // A record is incomplete if either identifier is null or empty, not only both.
        return (TextUtils.isEmpty(imsi) || TextUtils.isEmpty(iccid));
    }

    /**
     * Tests whether this SIM record is active, i.e. its state is not false, its retry count
     * is not 1, and its identity data is complete.
     *
     * @return true if SIM record is active, else false
     */
    final boolean isActive() {
        // A null state or null retry count does not block activity. A retry count of exactly 1
        // does.
        boolean isActive = ((state == null) || state)
            && ((retryCount == null) || (retryCount.intValue() != 1));

        if (isActive && isIncomplete()) isActive = false;

        return isActive;
    }

    /**
     * Tests whether this SIM record is resolved.
     *
     * @return true if the SIM is resolved, else false
     */
    final boolean isResolved() {
        // Both the state and the retry count must be set. One alone is not enough.
        return (state != null) && (retryCount != null);
    }

    /**
     * Tests whether the specified SIM record matches this one.
     *
     * @param other the record to check against this one
     *
     * @return true if the records match, else false
     */
    final boolean matchesRecord(ProbeRecord other) {
        boolean isMatched = false;

        // check availability flag
        if ((state == null) && (retryCount == null)) {
            // With neither state nor retry count set, this matches a null other regardless of SIM
            // identity.
            isMatched = ((other == null) || ((other.state == null) && (other.retryCount == null)));
        } else if (other != null) {
            // Both states must be null or both set and equal.
            if (state == null) {
                isMatched = (other.state == null);
            } else if (other.state != null) {
                isMatched = (state.booleanValue() == other.state.booleanValue());
            }

            // check retry count, then minor code and extra unless the retry count is 1
            if (isMatched) {
                isMatched = SimQueryService.equalLongs(retryCount, other.retryCount);

                // When the retry count is 1 or null, the minor code and extra are not compared.
                if (isMatched && (retryCount != null) && (retryCount.intValue() != 1)) {
                    isMatched = SimQueryService.equalLongs(minorCode, other.minorCode);
                    if (isMatched) isMatched = TextUtils.equals(extra, other.extra);
                }
            }
        }

        return isMatched;
    }

    /*
     * Creates a compact string representation of this SIM probe record.
     */
    @Override
    public String toString() {
        // syntax: [E][(major.minor)][retries|-][availability]:ICCID:IMSI@time
        StringBuilder sb = new StringBuilder();

        // A leading 'E' marks a record carrying an error. A record without one starts directly
        // with the codes.
        if (error != null) sb.append('E');
        appendCodes(sb);
        if (retryCount != null) {
            sb.append((int)(long)retryCount);
        } else {
            sb.append('-');
        }
        SimQueryService.appendBoolean(sb, state);

        sb.append(':');
        // The ICCID is written together with extra, so the output depends on both fields.
        if (iccid != null) SimQueryService.appendMaskedImsi(sb, iccid, extra);

        sb.append(':');
        if (imsi != null) SimQueryService.appendLastDigits(sb, imsi);
        appendTiming(sb);

        return sb.toString();
    }
} // class ProbeRecord
