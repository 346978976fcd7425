/*
 * Holds one APN state snapshot for a slot and renders it as a compact log string. toString writes
 * the slot, the enabled flag, the APN name with its protocol, the note and the APN type, separated
 * by colons, and appendAge then adds how old the snapshot is.
 */
package com.htc.mobiledata.services;

import android.os.SystemClock;
import android.text.TextUtils;

import com.htc.apputil.DateFormatter;

import java.util.Date;

public class ApnStateInfo {
  public Boolean enabled;
  public boolean blocked;
  public String apnType;
  public String apnName;
  public String apnProtocol;
  public String reason;
  public String detail;
  public String note;
  public Long slotId;
  public Date lastUpdate;
  public Long lastElapsed;
  public Long startTime;
  public Long endTime;
  /**
   * A null enabled counts as true, but slot 1 reports false whatever the flag says.
   */
  public boolean isEnabled(){
    boolean result = (this.enabled!=null) ? this.enabled.booleanValue() : true;
    if(result && (this.slotId!=null) && this.slotId.intValue()==1){
      result = false;
    }
    return result;
  }  
  /**
   * True only when enabled is explicitly true, slotId is set to something other than 0 or 1, and
   * apnName is non-empty. For example, enabled true on slot 2 with a name set gives true.
   */
  public boolean isBlocked(){
    boolean result = false;
    if((this.enabled!=null) && this.enabled.booleanValue()){
      if(this.slotId!=null) {
        switch (this.slotId.intValue()) {
        case 0:
          break;
        case 1:
          break;
        default:
          if (!TextUtils.isEmpty(this.apnName)) {
            result = true;
          }
          break;
        }
      }
    }
    return result;
  }
  // appends the age of the last update to the given builder
  public void appendAge(StringBuilder format, long elapsedClock){
    if(format!=null){
      if(this.lastElapsed!=null){
        // Age is measured against the elapsed-realtime clock passed in and written in hex only
        // when it is above 5. For example, a clock of 1300 and lastElapsed of 1000 give age 300,
        // which appends "@x12c".
        long age = elapsedClock - this.lastElapsed.longValue();
        if(age>5){
          format.append("@x");
          format.append(Long.toHexString(age)); // ms lag
        }
      }else if(this.lastUpdate!=null){
        // otherwise append the wall-clock time of the update
        DateFormatter formatDate = new DateFormatter(null);
        format.append('@');
        format.append(formatDate.formatLog(this.lastUpdate));
      }
    }
  }
  @Override
  public String toString(){
    // The clock is read once here, so the age reflects the moment of rendering.
    long elapsedClock = SystemClock.elapsedRealtime();
    StringBuilder format = new StringBuilder();
    if(slotId!=null){
      format.append(slotId.intValue());
    }else{
      format.append('-');
    }
    RqojSimStateQuery.appendFlag(format, enabled);
    format.append(':');
    if(apnName!=null){
      RqojSimStateQuery.appendPrefix(format, apnName, apnProtocol);
    }
    format.append(':');
    if(note!=null){
      format.append(note);
    }
    format.append(':');
    if(apnType!=null){
      RqojSimStateQuery.appendSuffix(format, apnType);
    }
    this.appendAge(format, elapsedClock);
    return format.toString();
  }
}
