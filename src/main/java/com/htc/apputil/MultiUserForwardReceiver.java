/*
 * Broadcast receiver that hands each received intent, together with the action name from
 * getForwardAction, to IntentForwarder.forwardToTargetUser; subclasses can override that name.
 */
package com.htc.apputil;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MultiUserForwardReceiver extends BroadcastReceiver{

	public String getForwardAction(){
		return "MultiUserForward";
	}

    @Override
    public void onReceive(final Context context, final Intent intent) {
		IntentForwarder.forwardToTargetUser(context, intent, getForwardAction());
    }
}
