// Stand-in for the platform's carrier configuration store (com.htc.config.store), which this host
// lacks. It reads the configuration from a properties file: the file named by the system property
// "htc.config.file", else "htc-config.properties" in the working directory. Each line is
// "module.key=value" (e.g. "HtcMobileData.SupportCPA=1"); arrays are comma-separated.
package com.htc.config.store;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class ConfigStore {

    /**
     * Returns the module's reader, or null when the file is missing or holds no key of the
     * module. The file is read again on each call, so a changed file is seen. The mode and the
     * flag select platform caches and are not used here.
     */
    public ConfigReader getReader(String module, int mode, boolean flag) {
        Properties all = new Properties();
        try (InputStream in = new FileInputStream(System.getProperty("htc.config.file", "htc-config.properties"))) {
            all.load(in);
        } catch (Exception e) {
            return null;
        }
        Properties values = new Properties();
        String prefix = module + ".";
        for (String name : all.stringPropertyNames()) {
            if (name.startsWith(prefix)) {
                values.setProperty(name.substring(prefix.length()), all.getProperty(name).trim());
            }
        }
        return values.isEmpty() ? null : new ConfigReader(values);
    }
}
