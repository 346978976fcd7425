/*
 * Holds one setting request built by SettingsAccessor.createHandle: the table type, the key, the
 * creating accessor and, for type 3 only, a reflected Settings.Global method.
 */
package com.htc.apputil;

import java.lang.reflect.Method;

class SettingHandle
{
    final SettingsAccessor owner;
    int type;
    String name;
    Method method;
    
    SettingHandle(SettingsAccessor o) {
        super();
        this.owner = o;
    }
}
