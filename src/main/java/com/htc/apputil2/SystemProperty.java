/*
 * Reads Android system properties by reflection on android.os.SystemProperties.get(String). The
 * class and method are resolved lazily and cached. getProperty returns null when the method can't
 * be found or the call fails, and it logs a failed call with the property name.
 */
package com.htc.apputil2;

import android.util.Log;

import java.lang.reflect.Method;

public class SystemProperty {

    private Class propsClass;
    private Method getPropMethod;
    
    public String getProperty(String name) {

        String propValue = null;

        // A failed class or method lookup is retried on each call, because only a successful
        // lookup is cached.
        if (loadMethod()) {
            try {
                propValue = (String) getPropMethod.invoke(null, name);
            } catch (Throwable t) {
                
                StringBuilder sb = new StringBuilder();
                sb.append("Get ");

                if(name != null) {
                    sb.append('[');
                    sb.append(name);
                    sb.append("] ");
                }

                sb.append("prop fail");
                
                Log.e(getTag(), sb.toString(), t);
            }
        }

        return propValue;
    }
    
    public boolean isDebug() {
        return FeatureFlags.ENABLED;
    }

    public static final boolean isVerbose() {
        return false;
    }
    
    private String getTag() {
        return "SysProp";
    }

    private boolean loadClass() {

        if (propsClass == null) {

            try {
                propsClass = Class.forName("android.os.SystemProperties");
            } catch(Throwable t) {

                // isVerbose is always false, so this logs only when the debug feature flag is set.
                if(this.isDebug() || isVerbose()) {
                    Log.d(this.getTag(), "Can't access SystemProperties", t);
                }
                
            }
        }

        return propsClass != null;        
    }

    /**
     * Synchronized so that concurrent first calls resolve and publish the method under one lock;
     * loadClass is called only from here.
     */
    private synchronized boolean loadMethod() {

        if(getPropMethod == null) {

            if(loadClass()) {

                try {
                    getPropMethod = propsClass.getMethod("get", new Class[] { String.class });
                } catch(Throwable t) {

                    if(this.isDebug() || isVerbose()) {
                        Log.d(this.getTag(), "Can't access SystemPropertiesStr", t);
                    }

                }

            }
        }

        return getPropMethod != null;
    }

}
