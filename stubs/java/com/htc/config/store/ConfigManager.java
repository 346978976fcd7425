// Stand-in for the platform's configuration manager (com.htc.config.store): the same store as
// ConfigStore under its other entry point.
package com.htc.config.store;

public class ConfigManager extends ConfigStore {

    public ConfigReader openReader(String module, int mode, boolean flag) {
        return getReader(module, mode, flag);
    }
}
