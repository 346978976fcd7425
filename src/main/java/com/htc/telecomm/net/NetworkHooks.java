package com.htc.telecomm.net;

import com.htc.telecomm.fake.FakeStub;

/**
 * The debug hook that runs when NetworkMonitor picks a network for EAS; a release build does
 * nothing there.
 */
public class NetworkHooks extends FakeStub {
    public static void onNetworkSelected() {
    }
}
