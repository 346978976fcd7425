/*
 * Gives the base reader the nested "values" bundle from the SettingsProvider_res row of the
 * customization settings provider, so readString looks keys up there.
 */
package com.htc.mobiledata;

import android.content.Context;
import android.os.Bundle;

/**
 * Reads the generic customization 'values' bundle.
 */
public class GenericCustomizationReader extends CustomizationReaderBase {

    private Context context  = null;

    public GenericCustomizationReader(Context context) {
        super();
        this.context = context;
    }

    @Override
    Bundle readBundle(StringBuilder logStr) {
        Bundle result = null;

        String uri = "content://customization_settings/SettingTable/SettingsProvider_res";
        Bundle bundle = BundleUtils.readBundle(this.context, uri);
        if (bundle != null) {
            // If the row has no "values" bundle this yields null with no log note, and readString
            // falls back to its default.
            result = bundle.getBundle("values");
        } else {
            logStr.append("Customization data not found(no db)!");
        }

        return result;
    }

    @Override
    String getTag() {
        return "MdSieGenericReaderUtils";
    }
}
