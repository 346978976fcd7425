/*
 * Fixes the event type this FakeLteEmm variant reports at 7.
 */
package com.htc.telecomm.fake;

public class FakeLteEmmType7 extends FakeLteEmm {
    @Override
    public int getEventType() {
        return 7;
    }
}
