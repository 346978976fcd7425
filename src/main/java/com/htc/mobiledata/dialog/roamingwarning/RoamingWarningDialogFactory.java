/*
 * Picks the roaming warning dialog for the configured warning type. getCarrierCode maps the type
 * to an internal code, and createDialog creates the matching subclass.
 */
package com.htc.mobiledata.dialog.roamingwarning;

import com.htc.mobiledata.MobileDataFeatures;
import com.htc.mobiledata.RoamingAreaChangeSettings;
import com.htc.mobiledata.config.MobileDataBase;

public class RoamingWarningDialogFactory extends MobileDataBase {

    public RoamingAreaChangeWarningDialogBase createDialog() {
        RoamingAreaChangeWarningDialogBase dialog = null;
        // Code 0 matches no case, so this returns null and callers must check for it.
        switch (getCarrierCode()) {
        case 100:
            dialog = new RoamingAreaChangeWarningDialogCt();
            break;
        case 200:
            dialog = new RoamingAreaChangeWarningDialogTmous();
            break;
        case 300:
            dialog = new RoamingAreaChangeWarningDialogVzw();
            break;
        }
        return dialog;
    }

    private int getCarrierCode() {
        int carrier = 0;
        // Type 3 gives 200 (Tmous) and type 5 gives 100 (Ct). Any other type gives 300 (Vzw) only
        // when global roaming options are enabled; otherwise it stays 0 and no dialog is created.
        switch (RoamingAreaChangeSettings.getRoamingAreaChangeWarningType()) {
        case 3:
            carrier = 200;
            break;
        case 5:
            carrier = 100;
            break;
        default:
            if (MobileDataFeatures.isGlobalRoamingOptionsEnabled()) {
                carrier = 300;
            }
            break;
        }
        return carrier;
    }
}
