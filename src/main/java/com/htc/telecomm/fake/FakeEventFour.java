package com.htc.telecomm.fake;

public class FakeEventFour extends FakeCodedEvent {

	/**
	 * Overrides only the event type, 4. The rest comes from FakeCodedEvent.
	 */
	@Override
	public int getEventType() {
		return 4;
	}
}
