package com.htc.telecomm.fake;

public class FakeEventSeven extends FakeCodedEvent {

	/**
	 * Overrides only the event type, 7. The rest comes from FakeCodedEvent.
	 */
	@Override
	public int getEventType() {
		return 7;
	}
}
