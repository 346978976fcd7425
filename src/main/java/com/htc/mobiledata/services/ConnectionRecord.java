package com.htc.mobiledata.services;

import android.text.TextUtils;

/**
 * Housekeeping record for data account states in the SIM-State service <br>
 */
// package-protected
class ConnectionRecord extends ServiceRecord {
    Integer subId;
    String name; // account name

    private Integer slotId;

    Boolean enabled;
    String label;
    byte[] key;
    byte[] digest;

    /**
     * Constructs a new ConnectionRecord
     *
     * @param level the API level
     */
    ConnectionRecord(int level) {
        super(level);
    }

    /**
     * Tests whether the specified account matches this one by name.
     *
     * @param other the account to check against this one
     *
     * @return true if the accounts have the same name, else false
     */
    final boolean isSameName(ConnectionRecord other) {
        boolean isMatched = false;

        // Null and empty names count as equal. A null other matches only when this name is empty.
        if (TextUtils.isEmpty(name)) {
            isMatched = TextUtils.isEmpty((other != null) ? other.name : null);
        } else if (other != null) {
            isMatched = TextUtils.equals(name, other.name);
        }

        return isMatched;
    }

    /**
     * Tests whether this account record has a name.
     *
     * @return true if the record has a name, else false
     */
    final boolean hasName() {
        // An empty name counts as a name here, though isSameName treats it as absent.
        return name != null;
    }

    /**
     * Tests whether the specified account matches this one by enabled state and minor code.
     *
     * @param other the account to check against this one
     *
     * @return true, if the accounts have the same enabled state and minor code; else false
     */
    final boolean matchesEnabled(ConnectionRecord other) {
        boolean isMatched = false;

        // A null other never matches.
        if (other != null) {
            // Two null enabled states match. One null and one set never match.
            if (enabled == null) {
                isMatched = (other.enabled == null);
            } else if (other.enabled != null) {
                isMatched = (enabled.booleanValue() == other.enabled.booleanValue());
            }

            // The minor code is compared only once the enabled states agree.
            if (isMatched) isMatched = SimQueryService.equalLongs(minorCode, other.minorCode);
        }

        return isMatched;
    }

    /*
     * Creates a compact string representation of this account record.
     */
    @Override
    public String toString() {
        // syntax: c{slot.sub|enabled}[(major.minor)]:name@time
        StringBuilder sb = new StringBuilder();

        sb.append('c');
        // When either id is set, slot.sub is printed and the enabled flag is left out. Otherwise
        // only the enabled flag appears.
        if ((slotId != null) || (subId != null)) {
            SimQueryService.appendInteger(sb, slotId);
            sb.append('.');
            SimQueryService.appendInteger(sb, subId);
        } else {
            SimQueryService.appendBoolean(sb, enabled);
        }
        appendCodes(sb);

        sb.append(':');
        if (name != null) SimQueryService.appendFirstDigits(sb, name);
        appendTiming(sb);

        return sb.toString();
    }
} // class ConnectionRecord
