/*
 * Holds the result of an APN query and summarises it as 'c' and the enabled flag, followed by the
 * APN type, the protocol pair and the reason in colon-separated fields.
 */
package com.htc.mobiledata.services;

public class QueryInfo {
  public Boolean enabled;
  public String apnType;
  public String apnName;
  public String apnProtocol;
  public String apnRoamingProtocol;
  public String apnReason;
  public Long simId;
  public Long slotId;
  @Override
  public String toString(){
    // simId and slotId are not part of the summary, and an empty field still keeps its colon so
    // the field positions stay fixed.
    StringBuilder summary = new StringBuilder();
    summary.append('c');
    RqojSimQueryPerform.appendFlag(summary, enabled);
    summary.append(':');
    if(apnType!=null){RqojSimQueryPerform.appendHead(summary, apnType);}
    summary.append(':');
    if(apnProtocol!=null){RqojSimQueryPerform.appendPrefix(summary, apnProtocol, apnRoamingProtocol);}
    summary.append(':');
    if(apnReason!=null){RqojSimQueryPerform.appendSuffix(summary, apnReason);}
    return summary.toString();
  }
}
