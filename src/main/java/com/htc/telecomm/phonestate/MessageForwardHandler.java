/*
 * Wraps a PhoneStateListener's own handler and passes each message on to it. Before that, when the
 * message's what code shares bits with registration.subId, the message is reported to the module
 * as a MessageEvent and followed by a ReceiveEvent that marks this subscription's listener as
 * received.
 */
package com.htc.telecomm.phonestate;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.htc.apputil2.cmd.ServiceBase;
import com.htc.telecomm.status.LongArrayStatus;

class MessageForwardHandler extends Handler {

    private Handler target;
    private Long subId;
    private PhoneStateModule module;

    MessageForwardHandler(Handler other, Long subId, ServiceBase outer) {
        // Runs on the wrapped handler's looper so both see messages on the same thread, falling
        // back to the main looper.
        super(other.getLooper() != null ? other.getLooper() : Looper.getMainLooper());

        module = (PhoneStateModule)outer;
        this.subId = subId;
        target = other;
    }

    @Override
    public void handleMessage(Message msg) {
        final long dueTime = module.getElapsed();

        // Example: with subId 0x21, a message with what 0x20 is reported, while one with what 0x02
        // is only forwarded.
        if ((msg.what & module.registration.subId) != 0) {
            final MessageEvent event = new MessageEvent(module.describe());
            event.subIds = ((LongArrayStatus) module.findMonitor(LongArrayStatus.class)).values;
            event.subId = this.subId;
            event.what = msg.what;
            event.arg1 = msg.arg1;
            event.arg2 = msg.arg2;
            event.obj = msg.obj;
            event.timestamp = dueTime;
            module.submit(event);

            // mark the listener as received
            final ReceiveEvent req = new ReceiveEvent(module.describe());
            req.subId = this.subId;
            req.timestamp = dueTime;
            module.sendRequest(req, (ServiceBase) null);
        }
        target.handleMessage(msg);
    }
}
