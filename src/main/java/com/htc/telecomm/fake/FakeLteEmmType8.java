/*
 * Fixes the event type this FakeLteEmm variant reports at 8.
 */
package com.htc.telecomm.fake;

public class FakeLteEmmType8 extends FakeLteEmm {
    @Override
    public int getEventType() {
        return 8;
    }
}
