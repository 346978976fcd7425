/*
 * Stub long lookup that always returns 0, ignoring the client, action and request info.
 */
package com.htc.telecomm.fake;

import com.htc.apputil2.cmd.RequestInfo;
import com.htc.telecomm.pco2.TelecommClient;

public class FakeLongResult extends FakeStub {
    public static long getLongResult(TelecommClient vtc,
            String action,
            RequestInfo requestInfo) {
        return 0;
    }
}
