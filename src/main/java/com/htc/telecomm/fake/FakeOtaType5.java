package com.htc.telecomm.fake;

/**
 * OTA variant with event type 5, so its action is com.htc.telecomm.FAKE_OTA5.
 */
public class FakeOtaType5 extends FakeOta {
    @Override
    public int getEventType() {
        return 5;
    }
}
