/*
 * Stand-in for the platform's customization manager (not served by any registry): hands out a
 * reader for one module's customization settings.
 */
package com.htc.c.a;

public class a {
    public b a(String module, int mode, boolean system) {
        return new b(module);
    }
}
