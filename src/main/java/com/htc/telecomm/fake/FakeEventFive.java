package com.htc.telecomm.fake;

public class FakeEventFive extends FakeCodedEvent {

	/**
	 * Overrides only the event type, 5. The rest comes from FakeCodedEvent.
	 */
	@Override
	public int getEventType() {
		return 5;
	}
}
