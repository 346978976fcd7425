// Stand-in for the phone process's telephony extension (com.htc.lib3.phonecontacts.telephony.a),
// which this host has no phone for: each query and set is answered with an empty Bundle, as a
// phone that holds none of the extended values.
package com.htc.lib3.phonecontacts.telephony;

import android.os.Bundle;

public class a {
    private static final a instance = new a();

    public static a a() {
        return instance;
    }

    /** Query. */
    public Bundle a(String method, Bundle param) {
        return new Bundle();
    }

    /** Extended query. */
    public Bundle b(String method, Bundle param) {
        return new Bundle();
    }

    /** Set. */
    public Bundle c(String method, Bundle param) {
        return new Bundle();
    }

    /** Extended set. */
    public Bundle d(String method, Bundle param) {
        return new Bundle();
    }
}
