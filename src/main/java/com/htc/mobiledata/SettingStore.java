/*
 * Looks up a settings key name by reflection and writes integers under it. getGetter must run
 * before setValue: it builds the SettingsAccessor, reads the named constant from Settings.Global
 * on API 17+ or else from Settings.Secure, and records the table in settingSource. setValue logs
 * and returns any failure instead of throwing.
 */
package com.htc.mobiledata;

import android.content.Context;
import android.util.Log;

import com.htc.apputil.ReflectionHelper;
import com.htc.apputil.SettingsAccessor;

class SettingStore
{
    private Context context;
    String settingValue;
    private String settingName;
    /**
     * 3 for the Global path, 2 once a Secure read doesn't throw; passed unchanged to
     * putIntSetting.
     */
    int settingSource;
    SettingsAccessor settingWriter;
    
    SettingStore(final Context context) {
        this.context = context;
    }
    
    // Resolves the settings key from Settings.Global (API 17+) or Settings.Secure.
    Throwable getGetter(final String settingName) {
        this.settingName = settingName;
        Throwable unwrapThrowable = null;
        try {
            this.settingWriter = new SettingsAccessor(this.context);
        }
        catch (Throwable t) {
            unwrapThrowable = ReflectionHelper.unwrapThrowable(t);
        }
        // A failed construction leaves any earlier accessor in place, so lookup is skipped only if
        // none was ever built.
        if (this.settingWriter != null) {
            final ReflectionHelper ref = new ReflectionHelper(null, null);
            final int apiLevel = MobileDataUtils.getApiLevel();
            this.settingValue = null;
            this.settingSource = 3;
            if (this.settingValue == null && apiLevel >= 17) {
                try {
                    this.settingValue = (String)ref.getFieldValue("android.provider.Settings$Global", settingName, (Object)null);
                }
                catch (Throwable t2) {
                    if (unwrapThrowable == null) {
                        unwrapThrowable = ReflectionHelper.unwrapThrowable(t2);
                    }
                }
            }
            if (this.settingValue == null) {
                try {
                    this.settingValue = (String)ref.getFieldValue("android.provider.Settings$Secure", settingName, (Object)null);
                    this.settingSource = 2;
                }
                catch (Throwable t3) {
                    if (unwrapThrowable == null) {
                        unwrapThrowable = ReflectionHelper.unwrapThrowable(t3);
                    }
                }
            }
        }
        // Only the first failure is kept, so the result can be non-null even when Secure supplied
        // a key after Global threw.
        return unwrapThrowable;
    }
    
    /**
     * Returns an UnsupportedOperationException naming the setting when no key resolved, or a
     * generic one if getGetter never ran.
     */
    final Throwable setValue(final Long n, final int n2) {
        Throwable t = null;
        final String buildSettingKey = this.keyOf(n);
        if (buildSettingKey != null) {
            try {
                this.settingWriter.putIntSetting(this.settingSource, buildSettingKey, n2);
            }
            catch (Throwable t2) {
                t = ReflectionHelper.unwrapThrowable(t2);
            }
        }
        else if (this.settingName != null) {
            t = new UnsupportedOperationException(this.settingName.concat(" not been setup"));
        }
        else {
            t = new UnsupportedOperationException("target not been setup");
        }
        // Logs the attempted write at debug level, e.g. name foo, id 2, value 1 gives "set
        // foo-2=1".
        if (t != null) {
            final StringBuilder sb = new StringBuilder();
            sb.append("set ");
            sb.append(this.settingName);
            if (n != null) {
                sb.append('-');
                sb.append(n);
            }
            sb.append('=').append(n2);
            Log.d(MobileDataUtils.getLogTag(), sb.toString(), t);
        }
        return t;
    }
    
    final boolean isAvailable() {
        return this.settingValue != null;
    }
    
    /**
     * Appends the id's decimal digits to the base key, e.g. base k and id 3 give k3; a null id
     * returns the base, and a null base returns null.
     */
    String keyOf(final Long n) {
        final String settingValue = this.settingValue;
        String s;
        if (n != null && settingValue != null) {
            s = settingValue.concat(n.toString());
        }
        else {
            s = settingValue;
        }
        return s;
    }
}
