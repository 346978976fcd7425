package com.htc.ex;

import com.htc.apputil2.cmd.IntentBroadcastReceiver;

/**
 * Takes the broadcasts that the receivers of TelecommProvider's intent list handle.
 */
public class TelecommEventReceiver extends IntentBroadcastReceiver {

	@Override
	public Class getStoreClass() {
		return TelecommProvider.class;
	}
}
