// Stand-in for the platform library's build configuration (com.htc.common.build), which no
// registry serves: debug output is off.
package com.htc.common.build;

public final class BuildConfig {
    public static final boolean ENABLED = false;
}
