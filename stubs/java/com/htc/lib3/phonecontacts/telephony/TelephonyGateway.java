// Stand-in for the public name of the phone process's telephony extension (see a.java): a set of
// a parameter is a's set, answered with an empty Bundle.
package com.htc.lib3.phonecontacts.telephony;

import android.os.Bundle;

public class TelephonyGateway extends a {
    private static final TelephonyGateway instance = new TelephonyGateway();

    public static TelephonyGateway getInstance() {
        return instance;
    }

    public Bundle setParameter(String method, Bundle param) {
        return c(method, param);
    }
}
