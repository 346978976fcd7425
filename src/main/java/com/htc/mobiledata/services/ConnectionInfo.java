/*
 * Plain data holder for one APN connection's name, type, protocols, enabled flags, note, reason,
 * request flag and timing values, with no behaviour of its own.
 */
package com.htc.mobiledata.services;

import java.util.Date;

public class ConnectionInfo {
  public String apnName;
  public String apnType;
  public boolean connected;
  public String apnProtocol;
  public String apnRoamingProtocol;
  public Boolean apnEnabled;
  public Boolean apnCarrierEnabled;
  public String apnNote;
  public String apnReason;
  public Date lastUpdate;
  public Long lastElapsed;
  public Long apnId;
  public boolean apnRequested;
  public Long startTime;
  public Long endTime;
}
