/*
 * Stand-in for the platform's build configuration (not served by any registry): a user build,
 * debug off.
 */
package com.htc.common.build;

public class BuildConfig {
    public static final boolean DEBUG = false;
}
