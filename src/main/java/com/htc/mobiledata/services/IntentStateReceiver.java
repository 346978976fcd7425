/*
 * Turns each received broadcast into an RqojPhoneServiceStateIntent request and posts it to the
 * shared SvcpPhoneState for PhoneStateQueryTask to process.
 */
package com.htc.mobiledata.services;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.htc.apputil.IntentReceiver;

class IntentStateReceiver extends IntentReceiver {


    final SvcpPhoneState phoneState;

    IntentStateReceiver(SvcpPhoneState state, Context context, String[] actions, String category, Handler handler, String permission) {
        super(context, actions, category, handler, permission);
        phoneState = state;
    }

    @Override
    public void onIntent(Intent intent, long timestamp, Long subId, Handler handler) {
        RqojPhoneServiceStateIntent request = new RqojPhoneServiceStateIntent(phoneState, "Intent");
        request.intent = intent;
        // The timestamp argument becomes index and the Long argument becomes receivedAt;
        // PhoneStateQueryTask logs index as an ordinal and subtracts receivedAt from
        // elapsedRealtime.
        request.index = timestamp;
        request.receivedAt = subId;
        phoneState.postCallback(request, "Intent fail to process");
    }
}
