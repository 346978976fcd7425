/*
 * Reuses LoadingCompleteEvent handling under an action that exists only while fakes are enabled.
 */
package com.htc.telecomm.fake;

public class FakeRosieDone extends com.htc.telecomm.events.LoadingCompleteEvent {

	@Override
	public String getAction() {
		return isFakeEnabled() ? "com.htc.telecomm.FAKE_ROSIE_DONE" : null;
	}

}
