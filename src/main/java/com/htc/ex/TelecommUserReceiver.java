/*
 * Gives a MultiUserForwardReceiver its log tag and the single intent action it expects.
 */
package com.htc.ex;

import com.htc.apputil2.MultiUserForwardReceiver;

public class TelecommUserReceiver extends MultiUserForwardReceiver {

	@Override
	public String getTag() {
		return "TcUsrReceiver";
	}

	@Override
	public String getExpectedAction() {
		return "com.htc.telecomm.intent.MULTIUSER";
	}
}
