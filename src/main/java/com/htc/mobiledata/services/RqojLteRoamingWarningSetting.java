package com.htc.mobiledata.services;

import com.htc.apputil.ServiceRequest;

import java.util.Date;

/**
 * Request for an LTE roaming warning setting change.
 */
public class RqojLteRoamingWarningSetting extends ServiceRequest._ServiceComponent.Request {
    /**
     * @param source - source component
     */
    public RqojLteRoamingWarningSetting(String source) {
        // This has the same layout as the data setting request: boxed values and references start
        // null, and isEnabled defaults to false until it is assigned.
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
