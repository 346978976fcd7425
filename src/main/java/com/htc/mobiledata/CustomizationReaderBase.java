/*
 * Reads one string setting from a bundle that each subclass supplies through readBundle, returns
 * the default when the bundle or key is missing, and logs the lookup in one line under the
 * subclass tag.
 */
package com.htc.mobiledata;

import android.os.Bundle;
import android.util.Log;

abstract class CustomizationReaderBase {
    abstract Bundle readBundle(StringBuilder logStr);

    String getTag() {
        return "MdSieBaseReaderUtils";
    }

    public String readString(String key, String defaultString) {
        StringBuilder logStr = new StringBuilder();
        logStr.append("readString[" + key + "] -");

        // readBundle appends its own notes to logStr, so they land between the key and the result.
        Bundle bundle = readBundle(logStr);
        String result = defaultString;
        if (bundle != null && bundle.containsKey(key)) {
            result = bundle.getString(key, defaultString);
        }

        logStr.append(" result[" + result + "]");
        Log.d(getTag(), logStr.toString());

        return result;
    }
}
