/*
 * Holds a setting's key, scope type code and optional reflective getter.
 */
package com.htc.apputil2;

import java.lang.reflect.Method;

class SettingAccessor {
    int settingType;
    String settingName;

    Method accessor;

    SettingAccessor() {
    }
}
