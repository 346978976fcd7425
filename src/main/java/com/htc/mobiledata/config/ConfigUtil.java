/*
 * Null-tolerant wrappers over ConfigReader lookups: each typed getter passes the key and default
 * to the reader when there is one, and returns the caller's default unchanged when the reader is
 * null. Callers can therefore pass the result of a config load straight in without checking it.
 */
package com.htc.mobiledata.config;

import com.htc.config.store.ConfigReader;

public class ConfigUtil {

    public static int getInt(ConfigReader mobileDataConfig , String key,int defaultValue){
        if(mobileDataConfig != null){
            return mobileDataConfig.getInt(key, defaultValue);
        }else{
           return defaultValue;
        }
    }

    public static String getString(ConfigReader mobileDataConfig, String key,String defaultValue){
        if(mobileDataConfig != null){
            return mobileDataConfig.getString(key, defaultValue);
        }else {
            return defaultValue;
        }
    }
 
    public static boolean getBoolean(ConfigReader mobileDataConfig, String key,boolean defaultValue){
        if(mobileDataConfig != null){
            return mobileDataConfig.getBoolean(key, defaultValue);
        }else{
            return defaultValue;
        }
    }
    
    public static String[] getStringArray(ConfigReader mobileDataConfig, String key,String[]defaultValue){
      if(mobileDataConfig != null){
          return mobileDataConfig.getStringArray(key, defaultValue);
      }else{
          return defaultValue;
      }
  }    
}
