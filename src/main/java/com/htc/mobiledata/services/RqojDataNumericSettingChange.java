package com.htc.mobiledata.services;

import com.htc.apputil.ServiceRequest;

import java.util.Date;

public class RqojDataNumericSettingChange extends ServiceRequest._ServiceComponent.Request {

    /**
     * Every field is boxed or a reference, so each one starts null and must be checked before it
     * is unboxed.
     */
    public RqojDataNumericSettingChange(String source) {
        super(source);
    }
    /** Current value of enabled */
    public Boolean             isEnabled;
    /** Previous value of enabled */
    public Boolean             wasEnabled;
    /** Current value */
    public Long                newValue;
    /** Previous value */
    public Long                oldValue;
    /** Setting key */
    public String              settingKey;
    /** Setting group */
    public String              settingGroup;
    /** Setting source */
    public String              settingSource;
    /** Setting name */
    public String              settingName;
    /** Change date */
    public Date                changeDate;
    /**
     * threshold is boxed like the other values, so null means it was not supplied rather than
     * zero.
     */
    public Long                threshold;
    public Long                lastValue;
}
