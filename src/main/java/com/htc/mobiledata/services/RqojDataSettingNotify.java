package com.htc.mobiledata.services;

import com.htc.apputil.ServiceRequest;

public class RqojDataSettingNotify extends ServiceRequest._ServiceComponent.Request {

    public RqojDataSettingNotify(String source) {
        // The slot flags default to false while the slot times stay null, so an unset slot reads
        // as disabled with no time. notifyFlag also starts false, and notifyMessage starts null.
        super(source);
    }
    /** Is slot 1 enabled */
    public boolean             slot1Enabled;
    /** Is slot 2 enabled */
    public boolean             slot2Enabled;
    /** Is slot 3 enabled */
    public boolean             slot3Enabled;
    /** Is slot 4 enabled */
    public boolean             slot4Enabled;
    /** Is slot 5 enabled */
    public boolean             slot5Enabled;
    /** Is slot 6 enabled */
    public boolean             slot6Enabled;
    
    /** Slot 1 time */
    public Long                slot1Time;
    /** Slot 2 time */
    public Long                slot2Time;
    /** Slot 3 time */
    public Long                slot3Time;
    /** Slot 4 time */
    public Long                slot4Time;
    /** Slot 5 time */
    public Long                slot5Time;
    /** Slot 6 time */
    public Long                slot6Time;
    
    /** Notification flag */
    public boolean             notifyFlag;
    /** Notification message */
    public String              notifyMessage;
}
