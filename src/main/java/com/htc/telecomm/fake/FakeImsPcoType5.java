/*
 * Fixes the event type this FakeImsPco variant reports at 5.
 */
package com.htc.telecomm.fake;

public class FakeImsPcoType5 extends FakeImsPco {
    @Override
    public int getEventType() {
        return 5;
    }
}
