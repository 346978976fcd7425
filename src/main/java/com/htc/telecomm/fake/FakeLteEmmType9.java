package com.htc.telecomm.fake;

public class FakeLteEmmType9 extends FakeLteEmm {

	/**
	 * Overrides only the event type, 9. The rest comes from FakeLteEmm.
	 */
	@Override
	public int getEventType() {
		return 9;
	}

}
