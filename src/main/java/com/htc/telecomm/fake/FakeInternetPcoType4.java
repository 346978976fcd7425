package com.htc.telecomm.fake;

public class FakeInternetPcoType4 extends FakeRawInternetPco {

	/**
	 * Overrides only the event type, 4. The rest comes from FakeRawInternetPco.
	 */
	@Override
	public int getEventType() {
		return 4;
	}
}
