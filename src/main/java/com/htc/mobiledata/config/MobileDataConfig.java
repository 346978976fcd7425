/*
 * Static access point to named configuration modules held in one shared ConfigStore. Each getter
 * loads one module's reader with mode 1. The device queries read integer keys from the system
 * module through ConfigUtil, so a null reader falls back to the stated defaults. The region is
 * also read once when the class initialises.
 */
package com.htc.mobiledata.config;

import com.htc.config.store.ConfigReader;
import com.htc.config.store.ConfigStore;

public class MobileDataConfig {
    /**
     * Must stay declared above isRegion3: static fields initialise in text order, and isRegion3
     * calls getRegion, which reaches configStore through loadConfig.
     */
    private static ConfigStore configStore=new ConfigStore();
	public static String systemModule="system";
	public static String phoneModule="phone";
	public static String telephonyModule="Android_Telephony";
	public static String messageModule="Message";
	public static String rilModule="Android_Ril";
	public static String networkingModule="Android_Networking"; 
    public static String mobileDataModule="HtcMobileData";
    public static String cdmaAcgModule="cdma_acg_for_lra";
	
	/**
	 * Computed once when the class loads, so later region changes are not seen; a null system
	 * reader gives region 0 and therefore false.
	 */
	public static boolean isRegion3 = getRegion()==3;
    public static ConfigReader loadConfig(String moduleName,int mode){
        return configStore.getReader(moduleName, mode,false);
    }
    
    public static ConfigReader getSystemConfig() {
        return loadConfig(systemModule, 1);
    }
    public static ConfigReader getPhoneConfig() {
        return loadConfig(phoneModule, 1);
    }
    public static ConfigReader getTelephonyConfig(){
        return loadConfig(telephonyModule, 1);
    }
    public static ConfigReader getNetworkingConfig() {
        return loadConfig(networkingModule, 1);
    }
    
    public static ConfigReader getWirelessSettingsConfig() {
        return loadConfig("Settings-Wireless_+_network-Mobile_network", 1);
    }
    
    public static ConfigReader getNationalRoamingConfig() {
        return loadConfig("Nationalroaming", 1);
    }        
    
    /**
     * Reads the same phone module as getPhoneConfig.
     */
    public static ConfigReader getFeatureConfig() {
        return loadConfig(phoneModule, 1);
    }

    public static ConfigReader getMobileDataConfig() {
        return loadConfig(mobileDataModule, 1);
    }

	public static boolean isEnabled(){
		return false;
	}	


	public static int getSkuId() {
		return ConfigUtil.getInt(getSystemConfig(), "sku_id",0);
	}

	public static int getRegion() {
	    return ConfigUtil.getInt(getSystemConfig(), "region",0);
	}
	
    /**
     * Defaults to 1 when the system reader is null, unlike the other device keys here, which
     * default to 0.
     */
    public static int getChipset() {
        return ConfigUtil.getInt(getSystemConfig(), "chipset",1);
    }
	
	public static final int getSubSkuId() { 
		return ConfigUtil.getInt(getSystemConfig(), "sub_sku_id",0);
	}
	
}
