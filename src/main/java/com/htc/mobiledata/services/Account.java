package com.htc.mobiledata.services;

/**
 * The identity of one SIM record that SimQueryRequest reads and SimStateService merges: the slot
 * and subscription it was asked for, its IMSI and MCC/MNC, and the note, bound IMSI and carrier
 * name that come with it. SimStateService answers the per-slot state as ApnStateInfo (startTime
 * the subscription, endTime the slot, slotId the SIM state, apnName the IMSI, apnProtocol the
 * MCC/MNC, apnType the ICCID) and SimStateInfo, the names SimStateComponent and the readers use.
 */
public class Account {
  public Integer slot;
  public Long subId; // subscription ID
  public String imsi; // IMSI
  public String mccMnc; // MCC/MNC
  public String note;
  public String boundImsi;
  public String carrierName;
  void copyFrom(Account src){
    slot = src.slot;
    subId = src.subId;
    imsi = src.imsi;
    mccMnc = src.mccMnc;
    note = src.note;
    boundImsi = src.boundImsi;
    carrierName = src.carrierName;
  }
}
