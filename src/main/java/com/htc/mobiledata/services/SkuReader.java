/*
 * Reads the SKU ID from the "system" config store once, caches it, and returns -1 while it cannot
 * be read. The read and the cache both sit under the helper's shared lock. When verbose service
 * logging is on, the "persist.mdfake.sku" system property can replace the value, and that
 * replacement is cached as well.
 */
package com.htc.mobiledata.services;

import android.util.Log;

import com.htc.apputil.ServiceRequest;
import com.htc.apputil.SystemPropertiesReader;

/**
 * Wrapper for reading SKU ID
 */
class SkuReader {
    final MdServiceComponent helper;
    /**
     * Null until a read succeeds; a failed read leaves it null, so the next call tries the config
     * store again.
     */
    private Integer skuId;

    SkuReader(final MdServiceComponent helper)
    { this.helper = helper; }

    final int getSkuId() {
        // Uses the helper's lock rather than this object, so the read is serialized with every
        // other user of helper.lock.
        synchronized (this.helper.lock) {
            if (this.skuId == null) {
                try {
                    final com.htc.config.store.ConfigManager libConfig = new com.htc.config.store.ConfigManager();
                    final com.htc.config.store.ConfigReader sysConfig = libConfig.openReader("system", 1, false);
                    this.skuId = sysConfig.readInt("sku_id", -1);
                }
                catch (Throwable err) {
                    if (this.helper.isLoggingEnabled()) {
                        Log.d(this.helper.getLogTag(), "fail to access SKU ID", err);
                    }
                }
            }
            {
                // After a failed read the cache is null and this yields -1.
                int skuId = (this.skuId != null ? this.skuId.intValue() : -1);
                // debug code for testing SKU imp
                if (ServiceRequest._ServiceComponent.isVerbose()) {
                    final int fakeSku = new SystemPropertiesReader().getInt("persist.mdfake.sku", skuId);
                    if (fakeSku != skuId) {
                        Log.d(this.helper.getLogTag(), "[DEV] fake SKU ID: " + skuId + "(" + this.skuId + ") -> " + fakeSku);
                        skuId = fakeSku;
                        // Caching the override makes it persist: later calls pass the cached fake
                        // value as the property default.
                        this.skuId = skuId;
                    }
                }
                return (skuId);
            }
        }
    }
}
