/*
 * Gathers mobile-data feature checks: nine shared FeatureBase instances built once at class load,
 * plus static predicates that combine the API level from MobileDataUtils with values from several
 * config stores. Several predicates check the API level first and return false below it without
 * reading any config.
 */
package com.htc.mobiledata;

import android.content.Context;
import android.text.TextUtils;

import com.htc.mobiledata.config.ConfigUtil;
import com.htc.mobiledata.config.MobileDataConfig;
import com.htc.telecomm.FeatureFlags;

public class MobileDataFeatures
{
    public static final FeatureBase quickBootFeature;
    public static final FeatureBase wifiDisconnectFeature;
    public static final FeatureBase deviceModeFeature;
    public static final FeatureBase omaCpFeature;
    public static final FeatureBase dataErrorFeature;
    public static final FeatureBase noneFeature;
    public static final FeatureBase cpaFeature;
    public static final FeatureBase mobileNetworkMessageFeature;
    public static final FeatureBase pdpDeactivateFeature;
    
    static {
        
        // Each instance is built once and shared, so the Context stored by isEnabledFor stays on
        // it, and later isEnabled calls run with whichever Context was set last.
        quickBootFeature = (FeatureBase)new QuickBootFeature();
        wifiDisconnectFeature = (FeatureBase)new WifiDisconnectFeature();
        deviceModeFeature = (FeatureBase)new DeviceModeFeature();
        omaCpFeature = (FeatureBase)new OmaCpFeature();
        dataErrorFeature = (FeatureBase)new DataErrorFeature();
        noneFeature = (FeatureBase)new NoneFeature();
        cpaFeature = (FeatureBase)new CpaFeature();
        mobileNetworkMessageFeature = (FeatureBase)new MobileNetworkMessageFeature();
        pdpDeactivateFeature = (FeatureBase)new PdpDeactivateFeature();
    }
    
    public static final boolean isLollipopOrLater() {
        return MobileDataUtils.getApiLevel() >= 21;
    }
    
    /**
     * On API 21+, SupportHomeDataSetting decides: 2 means true, 1 becomes 2 only when
     * getVolteSupport is non-null, and anything else means false, e.g. 1 with a null VoLTE result
     * gives 0 and so false. Below 21 the boolean mobileDataOnlyForHome from the wireless settings
     * config is used instead.
     */
    public static final boolean isMobileDataOnlyForHome() {
        boolean b = false;
        if (MobileDataUtils.getApiLevel() >= 21) {
            int n;
            if ((n = ConfigUtil.getInt(MobileDataConfig.getMobileDataConfig(), "SupportHomeDataSetting", 0)) == 1) {
                n = ((MobileDataUtils.getVolteSupport() == null) ? 0 : 2);
            }
            if (n == 2) {
                b = true;
            }
        }
        else {
            b = ConfigUtil.getBoolean(MobileDataConfig.getWirelessSettingsConfig(), "mobileDataOnlyForHome", false);
        }
        return b;
    }
    
    public static final boolean isApi21Supported() {
        return MobileDataUtils.getApiLevel() >= 21;
    }
    
    /**
     * Needs API 22, not 21, before the phone config flag is read.
     */
    public static final boolean isGlobalRoamingOptionsEnabled() {
        return MobileDataUtils.getApiLevel() >= 22 && ConfigUtil.getBoolean(MobileDataConfig.getPhoneConfig(), "featureGlobalRoamingOptions", false);
    }
    
    public static final boolean isCdmaChameleonEnabled() {
        return MobileDataUtils.getApiLevel() >= 21 && ConfigUtil.getBoolean(MobileDataConfig.getTelephonyConfig(), "cdma_telephony_chameleon", false);
    }
    
    public static final boolean isAlwaysAvailable() {
        return true;
    }
    
    public static final boolean isAlwaysEnabled() {
        return true;
    }
    
    /**
     * Null and empty strings return false before equals runs; otherwise only an exact match
     * counts.
     */
    public static final boolean isTargetOperator(final String s) {
        return !TextUtils.isEmpty((CharSequence)s) && s.equals("22299");
    }
    
    /**
     * The Context is ignored; only the API level is checked.
     */
    public static final boolean isMarshmallowOrLaterWithContext(final Context context) {
        return MobileDataUtils.getApiLevel() >= 23;
    }
    
    public static final boolean isMarshmallowOrLater() {
        return MobileDataUtils.getApiLevel() >= 23;
    }
    
    /**
     * True for API 21 and 22 only, since 23 is excluded.
     */
    public static final boolean isLollipopRange() {
        final int apiLevel = MobileDataUtils.getApiLevel();
        return 21 <= apiLevel && apiLevel < 23;
    }
    
    public static final boolean isRoamingWarningTypeTwo() {
        return RoamingAreaChangeSettings.getRoamingAreaChangeWarningType() == 2;
    }
    
    /**
     * Only a value of exactly 1 enables gray-out; other nonzero values count as off.
     */
    public static final boolean isMobileDataGrayedOut() {
        return MobileDataUtils.getApiLevel() >= 21 && ConfigUtil.getInt(MobileDataConfig.getMobileDataConfig(), "SupportMobileDataGrayOut", 0) == 1;
    }
    
    public static final boolean isDataRoamingGrayedOut() {
        return MobileDataUtils.getApiLevel() >= 21 && ConfigUtil.getInt(MobileDataConfig.getMobileDataConfig(), "SupportDataRoamingGrayOut", 0) == 1;
    }
    
    /**
     * Below API 23 this short-circuits, so dataErrorFeature's config is not read.
     */
    public static final boolean isMarshmallowFeatureEnabled() {
        return MobileDataUtils.getApiLevel() >= 23 && MobileDataFeatures.dataErrorFeature.isEnabled();
    }
    
    public static final boolean isCdmaSubscriptionSupported() {
        return FeatureFlags.isPcoFeatureEnabled();
    }
    
    public static final boolean isSrlteSupported() {
        return ConfigUtil.getBoolean(MobileDataConfig.getSystemConfig(), "support_SRLTE", false);
    }
    
    /**
     * Forwards to isCdmaSubscriptionSupported, so both report the same FeatureFlags PCO result.
     */
    public static final boolean isCdmaSupported() {
        return isCdmaSubscriptionSupported();
    }
}
