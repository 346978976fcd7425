package com.htc.mobiledata.subscription;

import android.content.Context;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * Reads and writes the mobile-data switch of one subscription through TelephonyManager. Sub id 0
 * and the platform's default id (Integer.MAX_VALUE) stand for the default subscription.
 */
public class SlotDataAccessor {

    private final int apiLevel;
    private final Context context;

    public SlotDataAccessor(int apiLevel, Context context) {
        this.apiLevel = apiLevel;
        this.context = context;
    }

    private TelephonyManager getManager(long subId) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        boolean any = subId == 0L || subId == SubscriptionManager.DEFAULT_SUBSCRIPTION_ID;
        return (!any && apiLevel >= 24) ? tm.createForSubscriptionId((int) subId) : tm;
    }

    /**
     * @return the status "E", the API the switch was set through
     */
    public String setDataEnabled(long subId, boolean enable) {
        getManager(subId).setDataEnabled(enable);
        return "E";
    }

    public Boolean isDataEnabled(long subId, String tag) {
        boolean enabled = getManager(subId).isDataEnabled();
        Log.d(tag, "data enabled(" + subId + ")=" + enabled);
        return enabled;
    }
}
