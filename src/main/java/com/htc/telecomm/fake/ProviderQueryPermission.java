/*
 * Stub permission check that always returns null rather than a decision.
 */
package com.htc.telecomm.fake;

public class ProviderQueryPermission extends FakeStub {
    public static Boolean checkPermission() {
        return null;
    }
}
