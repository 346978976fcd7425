/*
 * Stub source whose long value is always null.
 */
package com.htc.telecomm.fake;

public class FakeLongSource extends FakeStub {
    public static Long getLongValue() {
        return null;
    }
}
