/*
 * Reads and writes roaming flags stored as strings in Settings.Secure. The read and write methods
 * map the name "domestic" or "international" to its own settings key, then use getSettingBool or
 * putSettingBool, which store true as "1" and false as "0". isProviderBlocked checks whether a
 * name appears as a whole comma-separated token in the data_roaming_blocked setting.
 */
package com.htc.apputil;

import android.content.ContentResolver;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

public class EnhancedRoaming {
    private static final char SEPARATOR = ',';
    private static final String TAG = "SpcsEnhancedRoaming";

    /**
     * An unknown name is logged and gives false, and a null name throws NullPointerException from
     * equals.
     */
    public static final boolean isDataRoamingAllowed(ContentResolver cr, String external) {
        boolean rtn = false;
        String localKey = null;
        if (external.equals("domestic")) {
            localKey = "sprint_domestic_data_roaming";
        } else if (external.equals("international")) {
            localKey = "sprint_international_data_roaming";
        } else {
            Log.e(TAG, "isDataRoamingAllowed error, unknown provider: " + external);
        }
        if (null!=localKey) {
            // read the secure setting
            rtn = EnhancedRoaming.getSettingBool(cr, localKey, false);
        }
        return rtn;
    }

    /**
     * An unknown name is logged and nothing is written.
     */
    public static final void setDataRoamingAllowed(ContentResolver cr, String external, boolean isAllowed) {
        String localKey = null;
        if (external.equals("domestic")) {
            localKey = "sprint_domestic_data_roaming";
        } else if (external.equals("international")) {
            localKey = "sprint_international_data_roaming";
        } else {
            Log.e(TAG, "setDataRoamingAllowed error, unknown provider: " + external);
        }
        if (null!=localKey) {
            // write the secure setting
            EnhancedRoaming.putSettingBool(cr, localKey, isAllowed);
        }
    }

    /**
     * A stored value of "domestic,international" blocks "international" but not "nation", because
     * the match must be a whole token.
     */
    public static final boolean isProviderBlocked(ContentResolver cr, String external) {
        String value = Settings.Secure.getString(cr, "data_roaming_blocked");
        return EnhancedRoaming.containsToken(value, SEPARATOR, external);
    }

    ///////////////////////////////////////////////////////
    //
    //  Internal helper functions
    //
    ///////////////////////////////////////////////////////
    public static boolean getSettingBool(ContentResolver cr, String name, boolean defaultValue) {
        // Any stored value other than "0" reads as true, and a missing setting returns
        // defaultValue.
        String v = Settings.Secure.getString(cr, name);
        return (null!=v) ? !"0".equals(v) : defaultValue;
    }      

    public static boolean putSettingBool(ContentResolver cr, String name, boolean aValue) {
        return Settings.Secure.putString(cr, name, aValue? "1" : "0");
    }

    public static boolean containsToken(String text, char separator, String token){
        // A null or empty text or token always gives false.
        if ((!TextUtils.isEmpty(text)) && (!TextUtils.isEmpty(token))) {
            int end = text.length();
            int begin = -1;
            while (true) {
                // Searching again from begin+1 moves past matches that are not whole tokens; for
                // "ab" in "cab,ab", index 1 is skipped and index 4 matches.
                begin = text.indexOf(token, begin + 1);
                if (begin == -1) {
                    return false;
                }
                // the token must start the text or follow a separator
                if (begin > 0 && text.charAt(begin-1) != separator) {
                    continue;
                }
                // and must end the text or be followed by a separator
                int tokenEnd = begin + token.length();
                if (tokenEnd == end) {
                    return true;
                }
                // A match followed by another character is rejected and the search goes on; for
                // "ab" in "abc,ab", index 0 fails and index 4 matches.
                if (text.charAt(tokenEnd) == separator) {
                    return true;
                }
            }
        }
        return false;
    }
    
}
