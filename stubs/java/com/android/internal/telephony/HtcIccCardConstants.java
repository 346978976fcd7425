/*
 * Stand-in for the platform's ICC card constants, which this host's framework does not hold: the
 * intent keys of an ICC provisioning change, as the app's fake SIM-provisioned broadcasts use them.
 */
package com.android.internal.telephony;

public class HtcIccCardConstants {
    public static final String INTENT_KEY_ICC_PROVISIONED = "POVISIONED";
    public static final String INTENT_KEY_ICC_TYPE = "ICC_TYPE";
}
