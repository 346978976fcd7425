/*
 * A mutable value object describing one phone service state. Its toString packs the object into a
 * compact one-line string using formatting helpers from RqojPhoneServiceStateQuery.
 */
package com.htc.mobiledata.services;

import android.telephony.TelephonyManager;

@SuppressWarnings("boxing")
public class ServiceSnapshot {
    public Integer slot;

    public Integer networkType;

    public int regState;

    public String name;

    public boolean voiceRoaming;

    public Boolean voiceRoamingDomestic;

    public Boolean dataRoaming;

    public Boolean dataRoamingDomestic;

    public Integer code;

    public Integer stateCode;

    public String label;

    public Integer level;

    public Integer cellId;

    public Long timestamp;

    /**
     * Output order: optional "(slot type)", then time, ':', name, the voiceRoaming/voiceRoamingDomestic text with
     * regState, optional 'c' plus cellId, stateCode, ':', label, the dataRoaming/dataRoamingDomestic text or 'U' when
     * dataRoaming is null, level, and code.
     */
    @Override
    public String toString() {
        final StringBuilder text = new StringBuilder();
        // The prefix appears only when slot or networkType is set; for example, slot 1 with GSM
        // gives "(1G)", and slot 0 with phone type 0 gives "(0:0)".
        if (slot != null || networkType != null) {
            text.append('(');
            if (slot != null) text.append(slot);
            if (networkType != null) {
                // The switch unboxes networkType, which relies on the null check just above.
                switch (networkType) {
                    case TelephonyManager.PHONE_TYPE_GSM: text.append('G'); break;
                    case TelephonyManager.PHONE_TYPE_CDMA: text.append('C'); break;
                    case TelephonyManager.PHONE_TYPE_SIP: text.append('S'); break;
                    default: text.append(':').append(networkType);
                }
            }
            text.append(')');
        }
        RqojPhoneServiceStateQuery.appendHexLong(text, timestamp);
        text.append(':');
        if (name != null) text.append(name);
        // voiceRoaming is primitive, so it always goes through flagChar, while a null dataRoaming
        // below is written as 'U'.
        text.append(RqojPhoneServiceStateQuery.flagChar(voiceRoaming, voiceRoamingDomestic)).append(regState);
        if (cellId != null) text.append('c').append(cellId);
        RqojPhoneServiceStateQuery.appendSigned(text, stateCode);
        text.append(':');
        if (label != null) text.append(label);
        if (dataRoaming != null) {
            text.append(RqojPhoneServiceStateQuery.flagChar(dataRoaming.booleanValue(), dataRoamingDomestic));
        } else {
            text.append('U');
        }
        if (level != null) text.append(level);
        RqojPhoneServiceStateQuery.appendSigned(text, code);
        return text.toString();
    }
}
