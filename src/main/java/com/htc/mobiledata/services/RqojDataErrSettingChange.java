/*
 * Request that passes its source upward with a boxed settingValue, which may be null, and a
 * primitive settingEnabled flag that defaults to false.
 */
package com.htc.mobiledata.services;

import com.htc.apputil.ServiceRequest;

public class RqojDataErrSettingChange extends ServiceRequest._ServiceComponent.Request {

    public RqojDataErrSettingChange(String source) {
        super(source);
    }
    /** Setting value */
    public Boolean             settingValue;
    /** Setting enabled */
    public boolean             settingEnabled;
}
