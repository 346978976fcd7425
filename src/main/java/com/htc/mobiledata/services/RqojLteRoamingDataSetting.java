package com.htc.mobiledata.services;

import com.htc.apputil.ServiceRequest;

import java.util.Date;

/**
 * Request for an LTE roaming data setting change.
 */
public class RqojLteRoamingDataSetting extends ServiceRequest._ServiceComponent.Request {
    /**
     * @param source - source component
     */
    public RqojLteRoamingDataSetting(String source) {
        // Every value except isEnabled is boxed or a reference and starts null. isEnabled defaults
        // to false, so an untouched request reads as disabled.
        super(source);
    }
    /** Current value */
    public Long                currentValue;
    /** Previous value */
    public Long                previousValue;
    /** Limit value */
    public Long                limitValue;
    /** Setting key */
    public String              settingKey;
    /** Setting group */
    public String              settingGroup;
    /** Setting source */
    public String              settingSource;
    /** Setting name */
    public String              settingName;
    /** Change date */
    public Date                updateDate;
    /** Change sequence number */
    public Long                sequence;
    /** Current state of enabled */
    public boolean             isEnabled;
}
