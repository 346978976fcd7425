package com.htc.telecomm.fake;

public class FakeInternetPcoType2 extends FakeRawInternetPco {

	/**
	 * Overrides only the event type, 2. The rest comes from FakeRawInternetPco.
	 */
	@Override
	public int getEventType() {
		return 2;
	}
}
