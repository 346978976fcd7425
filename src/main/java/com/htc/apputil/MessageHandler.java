/*
 * Sends queued messages to the shared ServiceRuntime by their what code: 1 and 2 call
 * handleCommand with true or false, and 3 calls stopIfIdle only when no 1 or 2 messages are still
 * queued.
 */
package com.htc.apputil;

import android.os.Handler;
import android.os.Message;

class MessageHandler extends Handler {

    final ServiceRuntime serviceRuntime;

	MessageHandler(ServiceRuntime serviceRuntime) {
		this.serviceRuntime = serviceRuntime;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
			this.serviceRuntime.handleCommand(msg.obj, true);
			break;
		case 2:
			this.serviceRuntime.handleCommand(msg.obj, false);
			break;
		case 3:
			// check if to stop now
			if (!this.hasMessages(1) && !this.hasMessages(2)) {
				this.serviceRuntime.stopIfIdle(false, null, msg.obj);
			}
			break;
		default:
			break;
		}
	}
}
