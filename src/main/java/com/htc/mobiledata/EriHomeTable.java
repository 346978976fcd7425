package com.htc.mobiledata;

/**
 * Fixed lookup from an ERI id (0-255) to a home or roaming flag, plus labels for logging.
 */
public class EriHomeTable
{
    // 1 marks an ERI id that belongs to the home network, 0 a roaming one.
    private static final int[] eriHomeFlags;
    private static final String[] networkTypeLabels = new String[] {
        "CARRIER_ROAMING_NETWORK",
        "CARRIER_HOME_NETWORK"
    };
    
    static {
        
        // All 256 ids start at 0; only the ids set below are flagged 1.
        eriHomeFlags = new int[256];
        EriHomeTable.eriHomeFlags[1] = 1;
        EriHomeTable.eriHomeFlags[64] = 1;
        EriHomeTable.eriHomeFlags[65] = 1;
        EriHomeTable.eriHomeFlags[66] = 1;
        EriHomeTable.eriHomeFlags[67] = 1;
        EriHomeTable.eriHomeFlags[69] = 1;
        EriHomeTable.eriHomeFlags[71] = 1;
        EriHomeTable.eriHomeFlags[72] = 1;
        EriHomeTable.eriHomeFlags[74] = 1;
        EriHomeTable.eriHomeFlags[76] = 1;
        EriHomeTable.eriHomeFlags[77] = 1;
        EriHomeTable.eriHomeFlags[78] = 1;
        EriHomeTable.eriHomeFlags[79] = 1;
        EriHomeTable.eriHomeFlags[80] = 1;
        EriHomeTable.eriHomeFlags[81] = 1;
        EriHomeTable.eriHomeFlags[82] = 1;
        EriHomeTable.eriHomeFlags[83] = 1;
    }
    
    // Returns true when the flag of the ERI id is 0 (a roaming id), null when the id is out of range.
    public static Boolean isRoamingEri(final int n, final StringBuilder sb) {
        Boolean b;
        // Negative ids and ids of 256 or more never index the table; they yield null.
        if (n >= 0 && n < 256) {
            b = (EriHomeTable.eriHomeFlags[n] == 0);
            if (sb != null) {
                // The flag itself indexes the label array, so flags must stay 0 or 1.
                sb.append(", eri_id = " + n + " home or roaming = " + EriHomeTable.networkTypeLabels[EriHomeTable.eriHomeFlags[n]]);
            }
        }
        else {
            b = null;
            if (sb != null) {
                sb.append(", eri_id out of scope = " + n);
            }
        }
        return b;
    }
}
