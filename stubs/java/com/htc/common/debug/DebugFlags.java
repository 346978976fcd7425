/*
 * Stand-in for the platform's debug flags (not served by any registry): a user build, debug off.
 */
package com.htc.common.debug;

public class DebugFlags {
    public static final boolean enabled = false;
}
