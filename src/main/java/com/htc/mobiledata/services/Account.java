package com.htc.mobiledata.services;

/**
 * The identity of one SIM record that SimQueryRequest reads and SimStateService merges: the slot
 * and subscription it was asked for, its IMSI and MCC/MNC, and the note, bound IMSI and carrier
 * name that come with it. SimStateService answers the per-slot state as ApnStateInfo (startTime
 * the subscription, endTime the slot, slotId the SIM state, apnName the IMSI, apnProtocol the
 * MCC/MNC, apnType the ICCID) and SimStateInfo, the names SimStateComponent and the readers use.
 */
public class Account {
  public Integer stateCode; // slot
  public Long typeCode; // subscription ID
  public String protocol; // IMSI
  public String roamingProtocol; // MCC/MNC
  public String note;
  public String boundImsi;
  public String carrierName;
  void copyFrom(Account src){
    stateCode = src.stateCode;
    typeCode = src.typeCode;
    protocol = src.protocol;
    roamingProtocol = src.roamingProtocol;
    note = src.note;
    boundImsi = src.boundImsi;
    carrierName = src.carrierName;
  }
}
