// Stand-in for the phone process's mobile-network settings API
// (com.htc.lib3.phonecontacts.telephony.MobileNetwork): the data roaming setting is kept in the
// host's global settings, "data_roaming" for domestic and "data_roaming_international" for
// international roaming, 1 for on and 0 for off.
package com.htc.lib3.phonecontacts.telephony;

import android.content.Context;
import android.provider.Settings;

public class MobileNetwork {
    private static final String DOMESTIC = Settings.Global.DATA_ROAMING;
    private static final String INTERNATIONAL = "data_roaming_international";

    /** Which network the call is about; the default one. */
    public static class Selection {
    }

    public static class Setting {
        public Boolean enabled;
    }

    public static class DataRoamingSetting {
        public Setting domestic;
        public Setting international;
    }

    public static DataRoamingSetting getDataRoamingSetting(Context context, Selection selection) {
        DataRoamingSetting setting = new DataRoamingSetting();
        setting.domestic = read(context, DOMESTIC);
        setting.international = read(context, INTERNATIONAL);
        return setting;
    }

    /** Writes each part that is given; the last argument is an unused callback. */
    public static void setDataRoamingSetting(Context context, Selection selection, DataRoamingSetting setting,
            Object callback) {
        write(context, DOMESTIC, setting.domestic);
        write(context, INTERNATIONAL, setting.international);
    }

    private static Setting read(Context context, String key) {
        Setting setting = new Setting();
        setting.enabled = Settings.Global.getInt(context.getContentResolver(), key, 0) != 0;
        return setting;
    }

    private static void write(Context context, String key, Setting setting) {
        if (setting != null && setting.enabled != null) {
            Settings.Global.putInt(context.getContentResolver(), key, setting.enabled ? 1 : 0);
        }
    }
}
