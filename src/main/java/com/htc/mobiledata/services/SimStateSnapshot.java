package com.htc.mobiledata.services;

/**
 * Collection of carrier state information for the SIM-State service <br>
 */
public class SimStateSnapshot {
    public Integer simSlot;
    public Integer simMode;
    public Long elapsedTime;
    public int queryCount;
    public Boolean voiceRoamingDomestic;

    public Boolean dataRoamingDomestic;
    public Boolean dataRoaming;
    public boolean voiceRoaming;
    public Integer cellCount;
    public Integer cellId;
    public Integer rssi;

    public long durationMs;
    public Integer errorCode;

    public Integer signalLevel;

    public String carrierName;
    public String operator;

    /**
     * Constructs a new SimStateSnapshot.
     */
    public SimStateSnapshot() {
    }

    /**
     * Constructs a new SimStateSnapshot by copying another one.
     *
     * @param other the snapshot to copy
     */
    public SimStateSnapshot(SimStateSnapshot other) {
        // A null source leaves every field at its default: null references, 0 and false.
        if (other != null) {
            // Every field is a primitive, a boxed value or a String. Later reassignments on either
            // snapshot do not reach the other.
            simMode = other.simMode;
            simSlot = other.simSlot;
            elapsedTime = other.elapsedTime;
            queryCount = other.queryCount;
            cellCount = other.cellCount;
            voiceRoaming = other.voiceRoaming;
            voiceRoamingDomestic = other.voiceRoamingDomestic;
            operator = other.operator;
            signalLevel = other.signalLevel;
            cellId = other.cellId;
            rssi = other.rssi;
            dataRoaming = other.dataRoaming;
            dataRoamingDomestic = other.dataRoamingDomestic;
            carrierName = other.carrierName;
            errorCode = other.errorCode;
            durationMs = other.durationMs;
        }
    }

    /*
     * Creates a compact string representation of this snapshot.
     */
    @Override
    public String toString() {
        // syntax: [(slot mode)]time:operator voiceRoaming queries[c cells][level][:cellId]:carrier dataRoaming[rssi][error]
        StringBuilder sb = new StringBuilder();

        // The parenthesized part appears only when slot or mode is set. Slot 1 with mode 2 gives
        // "(1C)".
        if ((simSlot != null) || (simMode != null)) {
            sb.append('(');
            if (simSlot != null) sb.append(simSlot);
            if (simMode != null) {
                // Unboxing is safe here because of the null check above. Modes other than 1, 2 and
                // 3 print as ':' plus the number: mode 7 gives "(:7)" with no slot.
                switch (simMode) {
                case 2:
                    sb.append('C');
                    break;
                case 1:
                    sb.append('G');
                    break;
                case 3:
                    sb.append('S');
                    break;
                default:
                    sb.append(':');
                    sb.append(simMode);
                    break;
                }
            }
            sb.append(')');
        }

        // hexadecimal to save space
        RqojServiceStateQuery.appendHexLong(sb, elapsedTime);

        sb.append(':');
        if (operator != null) sb.append(operator);

        sb.append(RqojServiceStateQuery.flagChar(voiceRoaming, voiceRoamingDomestic));

        // The query count is always printed, including 0.
        sb.append(queryCount);
        if (cellCount != null) {
            sb.append('c');
            sb.append(cellCount);
        }

        // signal level and cell id
        RqojServiceStateQuery.appendSigned(sb, signalLevel);
        if (cellId != null) {
            sb.append(':');
            sb.append(cellId);
        }


        // colon + carrier
        sb.append(':');
        if (carrierName != null) sb.append(carrierName);

        // data roaming + data roaming domestic
        if (dataRoaming != null) {
            // dataRoamingDomestic is passed even when null. It only appears when dataRoaming is set.
            sb.append(RqojServiceStateQuery.flagChar(dataRoaming, dataRoamingDomestic));
        } else {
            // 'U' stands for a missing dataRoaming. dataRoamingDomestic is then not shown at all.
            sb.append('U');
        }

        // rssi
        if (rssi != null) sb.append(rssi);

        // error
        RqojServiceStateQuery.appendSigned(sb, errorCode);

        return sb.toString();
    }
}
