/*
 * Stand-in for the platform's customization reader (not served by any registry): one module's
 * settings, read from the system property "customize.<module>.<key>".
 */
package com.htc.c.a;

import android.os.SystemProperties;

public class b {
    private final String module;

    b(String module) {
        this.module = module;
    }

    public boolean a(String key, boolean defaultValue) {
        return SystemProperties.getBoolean("customize." + module + "." + key, defaultValue);
    }
}
