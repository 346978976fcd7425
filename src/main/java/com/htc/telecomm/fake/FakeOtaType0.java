package com.htc.telecomm.fake;

/**
 * OTA variant with event type 0, so its action is com.htc.telecomm.FAKE_OTA0.
 */
public class FakeOtaType0 extends FakeOta {
    @Override
    public int getEventType() {
        return 0;
    }
}
