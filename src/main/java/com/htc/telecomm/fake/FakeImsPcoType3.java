/*
 * Fixes the event type this FakeImsPco variant reports at 3.
 */
package com.htc.telecomm.fake;

public class FakeImsPcoType3 extends FakeImsPco {
    @Override
    public int getEventType() {
        return 3;
    }
}
