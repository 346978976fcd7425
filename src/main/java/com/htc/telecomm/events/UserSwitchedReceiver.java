/*
 * Registers for the user-switched broadcast. IntentListProvider adds this receiver only on API 21
 * or later, and only when a MultiUserNotifier can be created.
 */
package com.htc.telecomm.events;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;

import com.htc.apputil2.ApiCall;
import com.htc.telecomm.SimSubscriptionUtils;

public class UserSwitchedReceiver extends BaseIntentReceiver {

    @Override
    public String getAction() {
        // The action name comes from the Intent field of that name, through SimSubscriptionUtils.
        return SimSubscriptionUtils.getStaticString(
                    "android.content.Intent",
                    "ACTION_USER_SWITCHED"
               );
    }

    @Override
    public ApiCall[] getIntentValues(Long count, Intent intent, StringBuilder trace) {
        ApiCall[] values = new ApiCall[3];

        getIntegerExtra(intent, "android.intent.extra.user_handle");

        return values;
    }

    @Override
    public ApiCall[] getUriValues(Long count, Uri uri, ContentValues values, StringBuilder trace) {
        ApiCall[] calls = new ApiCall[3];

        getIntegerValue(values, "android.intent.extra.user_handle");

        return calls;
    }

}
