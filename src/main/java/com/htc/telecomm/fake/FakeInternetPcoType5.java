package com.htc.telecomm.fake;

public class FakeInternetPcoType5 extends FakeRawInternetPco {

	/**
	 * Overrides only the event type, 5. The rest comes from FakeRawInternetPco.
	 */
	@Override
	public int getEventType() {
		return 5;
	}
}
