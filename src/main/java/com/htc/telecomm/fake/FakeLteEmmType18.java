/*
 * Fixes the event type this FakeLteEmm variant reports at 18.
 */
package com.htc.telecomm.fake;

public class FakeLteEmmType18 extends FakeLteEmm {
    @Override
    public int getEventType() {
        return 18;
    }
}
