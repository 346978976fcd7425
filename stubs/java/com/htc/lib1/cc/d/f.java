/*
 * Stand-in for the platform's theme-change listener interface (not served by any registry).
 */
package com.htc.lib1.cc.d;

public interface f {
    void a(int type);
}
