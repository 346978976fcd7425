package com.htc.telecomm.fake;

public class FakeInternetPcoType3 extends FakeRawInternetPco {

	/**
	 * Overrides only the event type, 3. The rest comes from FakeRawInternetPco.
	 */
	@Override
	public int getEventType() {
		return 3;
	}
}
