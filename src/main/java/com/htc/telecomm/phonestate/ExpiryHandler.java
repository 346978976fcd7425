/*
 * When its delayed message fires, sends the module an unarmed TimerEvent, which handleTimer treats
 * as a stop, ending the wait.
 */
package com.htc.telecomm.phonestate;

import android.os.Handler;
import android.os.Message;

class ExpiryHandler extends Handler {
    final PhoneStateModule module;

    ExpiryHandler(PhoneStateModule module) {
        this.module = module;
    }

    @Override
    public void handleMessage(Message msg) {
        final TimerEvent event = new TimerEvent(module.describe() + "Exp");
        event.armed = false;
        module.sendRequest(event, null);
    }
}
