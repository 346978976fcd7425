package com.htc.telecomm.fake;

public class FakeEventTwo extends FakeCodedEvent {

	/**
	 * Overrides only the event type, 2. The rest comes from FakeCodedEvent.
	 */
	@Override
	public int getEventType() {
		return 2;
	}
}
