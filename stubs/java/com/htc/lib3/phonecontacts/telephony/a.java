// Stand-in for the phone process's telephony extension (com.htc.lib3.phonecontacts.telephony.a),
// which this host has no phone for: "getAllIMSI" answers the IMSI that the host's telephony reports
// for the subscription in each SIM slot (slot<N>_gsm_imsi, or slot<N>_cdma_imsi on a CDMA phone);
// every other query and set is answered with an empty Bundle, as a phone that holds none of the
// extended values.
package com.htc.lib3.phonecontacts.telephony;

import android.app.ActivityThread;
import android.content.Context;
import android.os.Bundle;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

public class a {
    private static final a instance = new a();

    public static a a() {
        return instance;
    }

    /** Query. */
    public Bundle a(String method, Bundle param) {
        return new Bundle();
    }

    /** Extended query. */
    public Bundle b(String method, Bundle param) {
        Bundle answer = new Bundle();
        if ("getAllIMSI".equals(method)) {
            Context context = ActivityThread.currentApplication();
            SubscriptionManager subscriptions = context.getSystemService(SubscriptionManager.class);
            TelephonyManager telephony = context.getSystemService(TelephonyManager.class);
            for (int slot = 0; slot < 2; slot++) {
                SubscriptionInfo info = subscriptions.getActiveSubscriptionInfoForSimSlotIndex(slot);
                if (info != null) {
                    TelephonyManager sim = telephony.createForSubscriptionId(info.getSubscriptionId());
                    if (sim == null) {
                        sim = telephony; // a host with one SIM keeps no manager per subscription
                    }
                    String type = sim.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA ? "_cdma_imsi" : "_gsm_imsi";
                    answer.putString("slot" + (slot + 1) + type, sim.getSubscriberId());
                }
            }
        }
        return answer;
    }

    /** Set. */
    public Bundle c(String method, Bundle param) {
        return new Bundle();
    }

    /** Extended set. */
    public Bundle d(String method, Bundle param) {
        return new Bundle();
    }
}
