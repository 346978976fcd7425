/*
 * Holds a timed APN snapshot for one slot and renders it as a log string. The string holds the
 * slot (or '-'), the enabled flag, the APN name with its protocol and the APN type, followed by
 * the snapshot's age; startTime and endTime are not part of the output.
 */
package com.htc.mobiledata.services;

import android.os.SystemClock;

import com.htc.apputil.DateFormatter;

import java.util.Date;

public class TimedInfo {
  public Boolean enabled;
  public String apnType;
  public String apnName;
  public String apnProtocol;
  public Long slotId;
  public Date lastUpdate;
  public Long lastElapsed;
  public Long startTime;
  public Long endTime;
  public void appendAge(StringBuilder format, long elapsedClock){
    if(format!=null){
      if(lastElapsed!=null){
        long age = elapsedClock - lastElapsed.longValue();
        if(age>5){
          format.append("@x");
          format.append(Long.toHexString(age)); // ms lag
        }
      }else if(lastUpdate!=null){
        // otherwise append the wall-clock time of the update
        DateFormatter formatDate = new DateFormatter(null);
        format.append('@');
        format.append(formatDate.formatLog(lastUpdate));
      }
    }
  }
  @Override
  public String toString(){
    long elapsedClock = SystemClock.elapsedRealtime();
    StringBuilder format = new StringBuilder();
    if (slotId != null) {
      format.append(slotId.intValue());
    } else {
      format.append('-');
    }
    RqojSimQueryPerform.appendFlag(format, enabled);
    format.append(':');
    if(apnName!=null){
      RqojSimQueryPerform.appendPrefix(format, apnName, apnProtocol);
    }
    format.append(':');
    if(apnType!=null){
      RqojSimQueryPerform.appendSuffix(format, apnType);
    }
    appendAge(format, elapsedClock);
    return format.toString();
  }
}
