/*
 * Extends Account with slot and SIM counts plus an APN name and type, and renders them as a
 * colon-separated log string.
 */
package com.htc.mobiledata.services;

public class ExtendedStateInfo extends Account {
  public Integer slotCount;
  public Integer slotIndex;
  public Integer simCount;
  public String apnName;
  public String apnType;
  public ExtendedStateInfo(){}
  /**
   * A null source leaves every field unset. Otherwise copyFrom runs first, and then the five
   * fields declared here are copied.
   */
  public ExtendedStateInfo(ExtendedStateInfo src){
    if(src!=null){
      copyFrom(src);
      slotCount = src.slotCount;
      slotIndex = src.slotIndex;
      simCount = src.simCount;
      apnName = src.apnName;
      apnType = src.apnType;
    }
  }
  @Override
  public String toString(){
    StringBuilder format = new StringBuilder();
    format.append("+c");
    // When slotCount is absent, the slot index and SIM count are written instead: "+c", then
    // slotIndex, "nv", simCount and "d".
    if(slotCount!=null){
      RqojSimQueryPerform2.appendSigned(format, slotCount);
    }else{
      RqojSimQueryPerform2.appendSigned(format, slotIndex);
      format.append("nv");
      RqojSimQueryPerform2.appendSigned(format, simCount);
      format.append('d');
    }
    format.append(':');
    if(imsi!=null){
      RqojSimQueryPerform2.appendPrefix(format, imsi, mccMnc);
    }
    format.append(':');
    if(note!=null){
      format.append(note);
    }
    format.append(':');
    if(apnName!=null){
      RqojSimQueryPerform2.appendSuffix(format, apnName);
    }
    return format.toString();
  }
}
