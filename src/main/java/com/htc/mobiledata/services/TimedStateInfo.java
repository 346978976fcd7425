/*
 * Extends Account with a state code, enabled flag, slot, APN name, retry flag and update time, and
 * renders them as a log line.
 */
package com.htc.mobiledata.services;

import android.os.SystemClock;

import java.util.Date;

public class TimedStateInfo extends Account {
  public int state;
  public Boolean enabled;
  public Integer slotId;
  public String apnName;
  public boolean retry;
  public Date lastUpdate;
  public Long lastElapsed;
  public TimedStateInfo(int defaultState){
    state = defaultState;
  }
  /**
   * A null source leaves state at 0 and every other field unset. Otherwise copyFrom runs before
   * the fields declared here are copied.
   */
  public TimedStateInfo(TimedStateInfo src){
    if(src!=null){
      copyFrom(src);
      state = src.state;
      enabled = src.enabled;
      slotId = src.slotId;  
      apnName = src.apnName;
      lastUpdate = src.lastUpdate;
      lastElapsed = src.lastElapsed;
    }
  }
  @Override
  public String toString(){
    long elapsedClock = SystemClock.elapsedRealtime();
    StringBuilder format = new StringBuilder();
    // The state is written together with the inherited slot and subId, then this object's own
    // slotId; 'r' marks retry just ahead of the imsi field.
    RqojSimQueryPerform2.appendBracketed(format, state, this.slot, this.subId);
    RqojSimQueryPerform2.appendSigned(format, slotId);
    RqojSimQueryPerform2.appendFlag(format, enabled);
    format.append(':');
    if(retry){format.append('r');}
    if(imsi!=null){
      RqojSimQueryPerform2.appendPrefix(format, imsi, mccMnc);
    }
    format.append(':');
    if(note!=null){
      format.append(note);
    }
    format.append(':');
    if(apnName!=null){
      RqojSimQueryPerform2.appendHead(format, apnName);
    }
    RqojSimQueryPerform2.appendDate(format, lastUpdate, lastElapsed, elapsedClock);
    return format.toString();
  }
}
