package com.htc.telecomm.fake;

public class FakeEventEight extends FakeCodedEvent {

	/**
	 * Overrides only the event type, 8. The rest comes from FakeCodedEvent.
	 */
	@Override
	public int getEventType() {
		return 8;
	}
}
