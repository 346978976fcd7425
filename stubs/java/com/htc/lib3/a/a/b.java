/*
 * Stand-in for the platform library's intent constants (not served by any registry).
 */
package com.htc.lib3.a.a;

public class b {
    public static final String ACTION_QUICKBOOT_POWERON = "com.htc.intent.action.QUICKBOOT_POWERON";
}
