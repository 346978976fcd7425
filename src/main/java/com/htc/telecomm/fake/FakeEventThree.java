package com.htc.telecomm.fake;

public class FakeEventThree extends FakeCodedEvent {

	/**
	 * Overrides only the event type, 3. The rest comes from FakeCodedEvent.
	 */
	@Override
	public int getEventType() {
		return 3;
	}
}
