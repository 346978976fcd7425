/*
 * Fixes the event type this FakeImsPco variant reports at 0.
 */
package com.htc.telecomm.fake;

public class FakeImsPcoType0 extends FakeImsPco {
    @Override
    public int getEventType() {
        return 0;
    }
}
