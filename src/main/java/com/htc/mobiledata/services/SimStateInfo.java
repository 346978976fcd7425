/*
 * Holds a SIM's APN state and summarises it in the same colon-separated layout as a query result,
 * with an extra field for the note.
 */
package com.htc.mobiledata.services;

public class SimStateInfo {
  public Boolean enabled;
  public boolean active;
  public String apnType;
  public String apnName;
  public String note;
  public String apnProtocol;
  public String apnRoamingProtocol;
  public String apnReason;
  public String detail;
  public Long simId;
  public Long slotId;
  @Override
  public String toString(){
    StringBuilder summary = new StringBuilder();
    summary.append('c');
    RqojSimStateQuery.appendFlag(summary, enabled);
    summary.append(':');
    if(apnType!=null){RqojSimStateQuery.appendHead(summary, apnType);}
    summary.append(':');
    if(apnProtocol!=null){RqojSimStateQuery.appendPrefix(summary, apnProtocol, apnRoamingProtocol);}
    summary.append(':');
    if(note!=null){summary.append(note);} 
    summary.append(':');
    if(apnReason!=null){RqojSimStateQuery.appendSuffix(summary, apnReason);}
    return summary.toString();
  }
  public boolean hasHost(){
    // True only when apnRoamingProtocol is non-null and non-empty; apnName plays no part.
    boolean result = ((apnRoamingProtocol!=null) && (apnRoamingProtocol.length()!=0));
    return result;
  }
}
