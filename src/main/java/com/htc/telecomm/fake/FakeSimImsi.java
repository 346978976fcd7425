/*
 * Stub IMSI status lookup that always returns null.
 */
package com.htc.telecomm.fake;

import android.os.Bundle;

import com.htc.telecomm.pco2.TelecommClient;

public class FakeSimImsi extends FakeStub {
    /**
     * IMSI keys for slots one and two, each with a GSM and a CDMA entry.
     */
    private static String[] imsiKeys = { "slot1_gsm_imsi",
            "slot1_cdma_imsi",
            "slot2_gsm_imsi",
            "slot2_cdma_imsi" };

    public static Boolean getImsiStatus(TelecommClient tc, Bundle data) {
        return null;
    }
}
