package com.htc.telecomm.fake;

public class FakeLteEmmAlt extends FakeCodedEmmEvent {

	/**
	 * Overrides only the event type, 9. The rest comes from FakeCodedEmmEvent.
	 */
	@Override
	public int getEventType() {
		return 9;
	}

}
