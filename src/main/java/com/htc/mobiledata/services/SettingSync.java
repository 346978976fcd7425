/*
 * Caches one stored setting value and its update time, backed by a StatusResult from the host
 * module and its ProviderStore status. appendStatus reads the stored value once and then serves
 * the cache. updateValue writes through only when the value differs from the cache. A null
 * lastUpdate means the cache is not loaded or the last write failed.
 */
package com.htc.mobiledata.services;

import android.text.TextUtils;

import com.htc.apputil.ProviderStore;
import com.htc.apputil.DateFormatter;

import java.util.Date;

class SettingSync {

    private Date lastUpdate;
    Long settingValue;
    private MdServiceComponent module;
    private ProviderStore helperState;
    private StatusResult helper;
    private String settingName;

    /**
     * Construction fails fast: a null module throws IllegalArgumentException, and an error
     * reported by getSetting is rethrown unchecked, so no half-built helper is returned.
     */
    SettingSync(MdServiceComponent module, Enum key, String logTag){
        this.module = module;
        this.settingName = logTag;
        if(module==null) throw new IllegalArgumentException("no shared module");
        this.helper = module.getSetting(key, logTag);
        if(helper.error==null){
            this.helperState = helper.createStatus();
        }
        if(helper.error != null) throw sneakyThrow(helper.error);
    }

    final Throwable appendStatus(String tag, StringBuilder sink){
        // Once the cache is loaded, this only appends the tag, cached value and formatted update
        // time to sink and returns null, without touching the store.
        if(this.lastUpdate != null){
            if(sink != null){
                if(!TextUtils.isEmpty(tag)){
                    sink.append(' ').append(tag);
                }
                sink.append(" (c)").append(this.settingValue).append('@');
                DateFormatter tf = new DateFormatter(null);
                sink.append(tf.formatLog(this.lastUpdate));
            }
            return null;
        } else if(this.helper != null && this.helperState != null) {
            // The cache is filled only on success, so a failed read is tried again on the next
            // call.
            this.helper.evaluate(this.helperState, sink, tag);
            if(helper.error == null){
                this.settingValue = helper.code;
                this.lastUpdate = helper.timestamp;
            }
            return helper.error;
        }else {
            return new IllegalStateException("helper missing");
        }
    }

    final Throwable updateValue(Long value, Date logTime, String tag, StringBuilder sink) {
        boolean modified = false;
        // An unloaded cache counts as changed and forces a write. Otherwise any difference counts,
        // including null versus a number. For example, cached 1 with value 1 means no write, and
        // null is returned.
        if(this.lastUpdate != null) {
            if(this.settingValue == null){
                modified = value != null;
            }else{
                modified = ((value==null) || this.settingValue.longValue() != value.longValue());
            }
        }else {
            modified = true;
        }
        if(modified){
            this.settingValue = value;
            this.lastUpdate = logTime;
            // The current time is used when no time is supplied.
            if(this.lastUpdate == null)
                this.lastUpdate = new Date();
            if(this.helper != null && this.helperState != null){
                String valueSt = (this.settingValue == null) ? null : this.settingValue.toString();
                this.helper.evaluateWithDate(this.helperState, valueSt, this.lastUpdate, sink, tag);
                // Clearing lastUpdate after a failed write marks the cache unloaded, so the next
                // appendStatus rereads the store instead of trusting the unsaved value.
                if(helper.error != null)
                    this.lastUpdate = null;
                return helper.error;
            }else{
                return new IllegalStateException("helper missing");
            }
        }else{
            return null;
        }
    }

    // rethrows a checked throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
