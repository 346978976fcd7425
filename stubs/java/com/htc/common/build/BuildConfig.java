/*
 * Stand-in for the platform library's build configuration (not served by any registry): a user
 * build, debug output off.
 */
package com.htc.common.build;

public class BuildConfig {
    public static final boolean DEBUG = false;
    public static final boolean ENABLED = false;
}
