/*
 * Holds a roaming setting read by MobileDataRequestComponent.readRoamingSetting, together with
 * that component. isRoamingEnabled is true only when the domestic part exists and is enabled, so a
 * failed read, which stores null, counts as disabled.
 */
package com.htc.mobiledata.services;

import com.htc.lib3.phonecontacts.telephony.MobileNetwork;

class RoamingSettingSnapshot {
    final MobileDataRequestComponent service;
    private MobileNetwork.DataRoamingSetting roamingSetting;

    RoamingSettingSnapshot(final MobileDataRequestComponent service,
            final MobileNetwork.DataRoamingSetting roamingSetting) {
        this.roamingSetting = null;
        this.service = service;
        this.roamingSetting = roamingSetting;
    }

    boolean isRoamingEnabled() {
        return this.roamingSetting != null && this.roamingSetting.domestic != null
                && this.roamingSetting.domestic.enabled == Boolean.TRUE;
    }

}
