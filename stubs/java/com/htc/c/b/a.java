/*
 * Stand-in for the platform's debug flags (not served by any registry): debug logging is off.
 */
package com.htc.c.b;

public class a {
    public static final boolean a = false;
}
