package com.htc.mobiledata.services;

import com.htc.mobiledata.EriHomeTable;

/**
 * Reacts to the ERI crossing between home and roaming. It enables on entering roaming and disables on
 * leaving it.
 */
class RoamingWarningAreaCheck extends StateRule {

    RoamingWarningAreaCheck() {
        super();
    }

    @Override
    public boolean shouldEnable() {
        Boolean toRoaming = EriHomeTable.isRoamingEri(((EriState) target).getEriId(), null);
        Boolean fromRoaming = null;
        if (((EriState) target).getSavedEri() != null) {
            fromRoaming = EriHomeTable.isRoamingEri(((EriState) target).getSavedEri(), null);
        }

        // An unknown current ERI never enables.
        if (toRoaming == null || !toRoaming) {
            return false;
        }

        // A missing saved ERI counts as a crossing, but a saved ERI whose roaming status is unknown
        // does not.
        return ((EriState) target).getSavedEri() == null || (fromRoaming != null && !fromRoaming);
    }

    @Override
    public boolean shouldDisable() {
        Boolean toRoaming = EriHomeTable.isRoamingEri(((EriState) target).getEriId(), null);
        Boolean fromRoaming = null;
        if (((EriState) target).getSavedEri() != null) {
            fromRoaming = EriHomeTable.isRoamingEri(((EriState) target).getSavedEri(), null);
        }

        // An unknown current ERI never disables; otherwise this mirrors shouldEnable.
        if (toRoaming == null || toRoaming) {
            return false;
        }

        return ((EriState) target).getSavedEri() == null || (fromRoaming != null && fromRoaming);
    }

}
