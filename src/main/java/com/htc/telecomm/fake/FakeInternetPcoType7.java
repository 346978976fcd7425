package com.htc.telecomm.fake;

public class FakeInternetPcoType7 extends FakeRawInternetPco {

	/**
	 * Overrides only the event type, 7. The rest comes from FakeRawInternetPco.
	 */
	@Override
	public int getEventType() {
		return 7;
	}
}
