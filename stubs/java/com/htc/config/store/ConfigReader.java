// Stand-in for the platform's configuration reader (com.htc.config.store): the values of one
// module of the file ConfigStore reads. A missing or malformed value gives the default.
package com.htc.config.store;

import java.util.Properties;

public class ConfigReader {
    private final Properties values;

    ConfigReader(Properties values) {
        this.values = values;
    }

    public String getString(String key, String defaultValue) {
        return values.getProperty(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        try {
            return Integer.decode(values.getProperty(key));
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public int readInt(String key, int defaultValue) {
        return getInt(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String value = values.getProperty(key);
        if (value == null) {
            return defaultValue;
        }
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }

    public String[] getStringArray(String key, String[] defaultValue) {
        String value = values.getProperty(key);
        return value == null ? defaultValue : value.split("\\s*,\\s*");
    }

    public int[] loadConfig(String key, int[] defaultValue) {
        String[] items = getStringArray(key, null);
        if (items == null) {
            return defaultValue;
        }
        try {
            int[] ret = new int[items.length];
            for (int i = 0; i < items.length; i++) {
                ret[i] = Integer.decode(items[i]);
            }
            return ret;
        } catch (Exception e) {
            return defaultValue;
        }
    }
}
