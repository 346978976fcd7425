/*
 * Reads Android system properties by reflection on the hidden android.os.SystemProperties class,
 * caching the class and its get(String) and getInt(String, int) methods in instance fields on
 * first use. getString and getInt each make sure their method is loaded and invoke it statically.
 * On any failure they log an error under the tag "SysProp" and fall back to null or to the
 * caller's default. A failed lookup leaves the cached field null, so it is retried on the next
 * call, and it is logged only when isDebugEnabled or isTraceEnabled returns true.
 */
package com.htc.apputil;

import android.util.Log;

import java.lang.reflect.Method;

public class SystemPropertiesReader {

    /**
     * Returns null when the class or method cannot be found or when the call fails. The failure
     * log reads like "Get [ro.product.model] prop fail", or "Get prop fail" for a null key.
     */
    public String getString(final String key) {
        String ret = null;
        if (loadStringMethod()) {
            Throwable localThrowable = null;
            try {
                ret = (String)this.getStringMethod.invoke(null, key);
            } catch (Throwable localThrowable1) {
                localThrowable = localThrowable1;
            }
            if (localThrowable != null) {
                StringBuilder localStringBuilder = new StringBuilder();
                localStringBuilder.append("Get ");
                if (key != null) {
                    localStringBuilder.append('[');
                    localStringBuilder.append(key);
                    localStringBuilder.append("] ");
                }
                localStringBuilder.append("prop fail");
                Log.e(getTag(), localStringBuilder.toString(), localThrowable);
            }
        }
        return ret;
    }

    /**
     * Returns def unchanged when the method is unavailable or invoke throws; otherwise it returns
     * whatever the reflected getInt gives for key and def.
     */
    public int getInt(final String key, final int def) {
        int ret = def;
        if (loadIntMethod()) {
            Throwable localThrowable = null;
            try {
                ret = ((Integer)this.getIntMethod.invoke(null, key, def)).intValue();
            } catch (Throwable localThrowable1) {
                localThrowable = localThrowable1;
            }
            if (localThrowable != null) {
                StringBuilder localStringBuilder = new StringBuilder();
                localStringBuilder.append("Get ");
                if (key != null) {
                    localStringBuilder.append('[');
                    localStringBuilder.append(key);
                    localStringBuilder.append("] ");
                }
                localStringBuilder.append("prop fail");
                Log.e(getTag(), localStringBuilder.toString(), localThrowable);
            }
        }
        return ret;
    }

    /**
     * Not synchronized itself, but called only from the two synchronized loaders, which share this
     * instance's lock.
     */
    private boolean loadSystemPropertiesClass() {
        if (this.systemPropertiesClass == null) {
            Throwable localThrowable;
            try
            {
                this.systemPropertiesClass = Class.forName("android.os.SystemProperties");
                localThrowable = null;
            } catch (Throwable localThrowable1) {
                localThrowable = localThrowable1;
            }
            if (localThrowable != null)
            {
                if ((isDebugEnabled()) || (isTraceEnabled())) {
                    Log.d(getTag(), "Can't access SystemProperties", localThrowable);
                }
            }
        }
        return this.systemPropertiesClass != null;
    }

    /**
     * Synchronized so that concurrent callers do not look up and assign getStringMethod at the
     * same time; once the method is cached, the lookup is skipped.
     */
    private synchronized boolean loadStringMethod() {
        if ((this.getStringMethod == null) && (loadSystemPropertiesClass())) {
            Throwable localThrowable;
            try
            {
                this.getStringMethod = this.systemPropertiesClass.getMethod("get", new Class[] { String.class });
                localThrowable = null;
            }
            catch (Throwable localThrowable1)
            {
                localThrowable = localThrowable1;
            }
            if (localThrowable != null)
            {
                if ((isDebugEnabled()) || (isTraceEnabled())) {
                    Log.d(getTag(), "Can't access SystemPropertiesStr", localThrowable);
                }
            }
        }
        return this.getStringMethod != null;
    }

    /**
     * Follows the same pattern as loadStringMethod, but for the getInt(String, int) signature with
     * a primitive int parameter.
     */
    private synchronized boolean loadIntMethod() {
        if ((this.getIntMethod == null) && (loadSystemPropertiesClass())) {
            Throwable localThrowable = null;
            try
            {
                this.getIntMethod = this.systemPropertiesClass.getMethod("getInt", new Class[] { String.class, Integer.TYPE });
            }
            catch (Throwable localThrowable1)
            {
                localThrowable = localThrowable1;
            }
            if (localThrowable != null)
            {
                if ((isDebugEnabled()) || (isTraceEnabled())) {
                    Log.d(getTag(), "Can't access SystemPropertiesInt", localThrowable);
                }
            }
        }
        return this.getIntMethod != null;
    }

    /**
     * Returns the DebugConfig flag, which together with isTraceEnabled gates the debug logging of
     * lookup failures.
     */
    public boolean isDebugEnabled()
    {
        return DebugConfig.debugEnabled;
    }

    public static final boolean isTraceEnabled()
    {
        return false;
    }

    private String getTag()
    {
        return "SysProp";
    }

    /**
     * Stays null until a lookup succeeds; the loaders write these fields only while holding the
     * instance lock.
     */
    private Class systemPropertiesClass;
    private Method getStringMethod;
    private Method getIntMethod;
}
