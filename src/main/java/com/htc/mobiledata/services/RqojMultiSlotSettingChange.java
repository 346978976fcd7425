/*
 * Request that passes its source to the superclass and describes one setting change through boxed
 * numeric values, identifying strings and a Date. Every field is public, has no initializer and
 * stays null until a caller assigns it.
 */
package com.htc.mobiledata.services;

import com.htc.apputil.ServiceRequest;

import java.util.Date;

public class RqojMultiSlotSettingChange extends ServiceRequest._ServiceComponent.Request {

    public RqojMultiSlotSettingChange(String source) {
        super(source);
    }
    
    public Long                newValue;
    public Long                oldValue;
    public Long                sequence;
    public String              settingKey;
    public String              settingGroup;
    public String              settingName;
    public Date                changeDate;
    public Long                threshold;
    public Long                lastValue;
}
