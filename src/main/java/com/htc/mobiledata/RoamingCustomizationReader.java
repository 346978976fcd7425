/*
 * Gives the base reader the "plenty_set1" bundle nested under "default_roaming" in the
 * application_roaming row of the customization settings provider, so readString resolves roaming
 * keys there.
 */
package com.htc.mobiledata;

import android.content.Context;
import android.os.Bundle;

public class RoamingCustomizationReader extends CustomizationReaderBase {

    private Context context  = null;

    public RoamingCustomizationReader(Context context) {
        super();
        this.context = context;
    }

    @Override
    Bundle readBundle(StringBuilder logStr) {
        Bundle result = null;

        String uri = "content://customization_settings/SettingTable/application_roaming";
        Bundle bundle = BundleUtils.readBundle(context, uri);
        if (bundle != null) {
            Bundle subBundle = bundle.getBundle("default_roaming");
            // An empty or missing "default_roaming" bundle is logged as no bundle. A present one
            // without "plenty_set1" yields null with no note, and readString then uses the
            // default.
            if (subBundle != null && subBundle.size() > 0) {
                result = subBundle.getBundle("plenty_set1");
            } else {
                logStr.append(" not found(no bundle)");
            }
        } else {
            // Logged when BundleUtils finds no row, no "value" column or data it cannot read.
            logStr.append(" not found(no db)");
        }

        return result;
    }

    @Override
    String getTag() {
        return "MdSieRoamReaderUtils";
    }
}
