package com.htc.telecomm.fake;

/**
 * OTA variant with event type 8, giving the same action and payload as the FakeOta default.
 */
public class FakeOtaType8 extends FakeOta {
    @Override
    public int getEventType() {
        return 8;
    }
}
