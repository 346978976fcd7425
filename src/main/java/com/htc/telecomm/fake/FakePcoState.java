/*
 * Fakes a PCO state change by naming CallEvent as the class to handle. It does this for both
 * intent and URI triggers, and its action exists only while fakes are enabled.
 */
package com.htc.telecomm.fake;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;

import com.htc.telecomm.events.BaseIntentReceiver;

public class FakePcoState extends BaseIntentReceiver {

	@Override
	public String getAction() {
		return isFakeEnabled() ? "com.htc.telecomm.FAKE_PCO_STATE" : null;
	}

	@Override
	public Class[] getIntentClasses(Long timestamp, Intent originalIntent, StringBuilder getterLog) {
		return getPcoClasses();
	}

	@Override
	public Class[] getUriClasses(Long timestamp, Uri uri, ContentValues values, StringBuilder getterLog) {
		return getPcoClasses();
	}

	/**
	 * Both trigger paths get this single-entry list, built anew on each call.
	 */
	private static Class[] getPcoClasses() {
		return new Class[] {CallEvent.class};
	}

}
