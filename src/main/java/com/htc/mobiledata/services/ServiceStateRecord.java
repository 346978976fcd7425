/*
 * Plain container for one service-state sample: time, durations, byte counts and operator
 * identifiers, each of them nullable.
 */
package com.htc.mobiledata.services;

import java.util.Date;

public class ServiceStateRecord {
    public Date   timestamp;
    public Long   durationMs;
    public Long   elapsedTime;
    public Long   bytesIn;
    public Long   bytesOut;
    public String operatorName;
    public String mccMnc;
    public Long   lastSeen;
}
