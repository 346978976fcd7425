// Stand-in for the platform's debug flags (com.htc.common.debug): debugging is on for any build
// but a user build.
package com.htc.common.debug;

public class DebugFlags {
    public static final boolean enabled = !"user".equals(android.os.Build.TYPE);
}
