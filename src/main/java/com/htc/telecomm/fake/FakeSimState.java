/*
 * Reuses SimStateChangedEvent under an action that exists only while fakes are enabled, and
 * reports no secondary action.
 */
package com.htc.telecomm.fake;

public class FakeSimState extends com.htc.telecomm.events.SimStateChangedEvent {

	@Override
	public String getAction() {
		return isFakeEnabled() ? "com.htc.telecomm.FAKE_SIM_STATE" : null;
	}

	public String getSecondaryAction() {
		return null;
	}

}
