/*
 * Holds one slot's state snapshot and renders it as a compact log string. The string holds an
 * optional bracketed SIM/slot tag, a hex timestamp, the label, a roaming flag character, the
 * flags, and an optional cell id and extra value.
 */
package com.htc.mobiledata.services;

public class SlotState {
  public Integer slotId;
  public Integer simId;
  public Long timestamp;
  public String label;
  public boolean voiceRoaming;
  public Integer cellId;
  public Boolean voiceRoamingDomestic;
  public int flags;
  public Integer extra;
  @Override
  public String toString(){
    StringBuilder format = new StringBuilder();
    if((simId!=null) || (slotId!=null)){
      format.append('(');
      if(simId != null){format.append(simId);}
      if (slotId != null) {
        // Slots 1, 2 and 3 become G, C and S, and any other slot is written as a colon and its
        // number. For example, simId 5 with slot 2 gives "(5C)", and with slot 7 gives "(5:7)".
        switch (slotId.intValue()) {
        case 1: format.append('G'); break;
        case 2: format.append('C'); break;
        case 3: format.append('S'); break;
        default: format.append(':'); format.append(slotId); break;
        }
      }
      format.append(')');
    }
    RqojServiceStateUpdate.appendHexLong(format, timestamp);
    format.append(':');
    if (label != null) {
      format.append(label);
    }
    format.append(RqojServiceStateUpdate.flagChar(voiceRoaming, voiceRoamingDomestic));
    format.append(flags);
    if (cellId != null) {
      format.append('c');
      format.append(cellId);
    }
    if (extra != null) {
      format.append(':');
      format.append(extra);
    }
    return format.toString();
  }
}
