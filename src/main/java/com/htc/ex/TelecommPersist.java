/*
 * A BindingService that logs under the tag TcPersist and returns true from every rejectIntent
 * call, whatever the reason or intent.
 */
package com.htc.ex;

import android.content.Intent;

import com.htc.apputil2.BindingService;

public class TelecommPersist extends BindingService {

	@Override
	public String getLogTag() {
		return "TcPersist";
	}

	@Override
	public boolean rejectIntent(int reason, Intent bindingIntent) {
		return true;
	}
}
