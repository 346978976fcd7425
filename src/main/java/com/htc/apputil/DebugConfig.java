/*
 * Mirrors DebugFlags.enabled in a static final field that KeyManager.isDebug returns.
 */
package com.htc.apputil;

public class DebugConfig {
    public static final boolean debugEnabled = com.htc.common.debug.DebugFlags.enabled;
}
