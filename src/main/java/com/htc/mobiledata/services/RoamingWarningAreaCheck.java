package com.htc.mobiledata.services;

import com.htc.mobiledata.EriHomeTable;

/**
 * Reacts to the ERI crossing between home and roaming. It enables on entering home and disables on
 * leaving it.
 */
class RoamingWarningAreaCheck extends StateRule {

    RoamingWarningAreaCheck() {
        super();
    }

    @Override
    public boolean shouldEnable() {
        Boolean toHome = EriHomeTable.isHomeEri(((EriState) target).getEriId(), null);
        Boolean fromHome = null;
        if (((EriState) target).getSavedEri() != null) {
            fromHome = EriHomeTable.isHomeEri(((EriState) target).getSavedEri(), null);
        }

        // An unknown current ERI never enables.
        if (toHome == null || !toHome) {
            return false;
        }

        // A missing saved ERI counts as a crossing, but a saved ERI whose home status is unknown
        // does not.
        return ((EriState) target).getSavedEri() == null || (fromHome != null && !fromHome);
    }

    @Override
    public boolean shouldDisable() {
        Boolean toHome = EriHomeTable.isHomeEri(((EriState) target).getEriId(), null);
        Boolean fromHome = null;
        if (((EriState) target).getSavedEri() != null) {
            fromHome = EriHomeTable.isHomeEri(((EriState) target).getSavedEri(), null);
        }

        // An unknown current ERI never disables; otherwise this mirrors shouldEnable.
        if (toHome == null || toHome) {
            return false;
        }

        return ((EriState) target).getSavedEri() == null || (fromHome != null && fromHome);
    }

}
