package com.htc.telecomm.fake;

/**
 * OTA variant with event type 10, so its action is com.htc.telecomm.FAKE_OTA10.
 */
public class FakeOtaType10 extends FakeOta {
    @Override
    public int getEventType() {
        return 10;
    }
}
