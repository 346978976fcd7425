/*
 * Passes each message that carries a Bundle to the activity's dispatchCommand, along with what,
 * arg1 and arg2; other messages are dropped.
 */
package com.htc.apputil2.cmd;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

class CmdHandler extends Handler {
	final CommandActivity activity;
	
	CmdHandler(CommandActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void handleMessage(Message msg) {
		if (msg.obj != null && msg.obj instanceof Bundle) {
			this.activity.dispatchCommand(msg.what, msg.arg1, msg.arg2, (Bundle)msg.obj);
		}
	}
}
