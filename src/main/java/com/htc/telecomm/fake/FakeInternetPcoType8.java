package com.htc.telecomm.fake;

public class FakeInternetPcoType8 extends FakeRawInternetPco {

	/**
	 * Overrides only the event type, 8. The rest comes from FakeRawInternetPco.
	 */
	@Override
	public int getEventType() {
		return 8;
	}
}
