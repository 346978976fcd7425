/*
 * Checks DataSummaryComponent's rule methods on their own, passing codes, flags and SIM snapshots
 * directly, without the service. resolveSubscriptionCode gets a list of snapshots and an optional
 * log builder, while the other methods each get a current code and one input. Every method keeps a
 * code that is already set, and most return null while nothing applies.
 */
package com.htc.mobiledata.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.LinkedList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the data summary rests on: the first rule to set a code wins, the service state of
 * the chosen SIM gives "no service", and an unknown disconnect reason falls back to 3.
 */
@RunWith(RobolectricTestRunner.class)
public class DataSummaryComponentTest {
    /**
     * One component serves every test; these calls keep no state between them that the assertions
     * depend on.
     */
    private final DataSummaryComponent summary = new DataSummaryComponent();

    @Test
    public void serviceStateOfTheSimGivesNoServiceAndDataStateComesFirst() {
        StringBuilder log = new StringBuilder();
        // A SIM with data state 1 and voice state 0 gives code 6, and "-dss1" is appended to the
        // log.
        assertEquals(Long.valueOf(6), summary.resolveSubscriptionCode(null, sims(sim(1, 0)), log));
        assertEquals("-dss1", log.toString());
        // With data state 0, no code is set and the result stays null.
        assertNull("data in service", summary.resolveSubscriptionCode(null, sims(sim(0, 1)), null));
        // A null data state falls back to the voice state; voice 1 gives 6.
        assertEquals("voice when data is unknown", Long.valueOf(6),
                summary.resolveSubscriptionCode(null, sims(sim(null, 1)), null));
        // A code of 2 that is already set is returned unchanged, even though the SIM alone would
        // give 6.
        assertEquals("a code already set is kept", Long.valueOf(2),
                summary.resolveSubscriptionCode(2L, sims(sim(1, 1)), null));
    }

    @Test
    public void reasonsAndFlagsOnlyFillOrOffsetASetCode() {
        // With no code set, the reason text "datt not subcribed" gives 5, and a null reason gives
        // 3.
        assertEquals(Long.valueOf(5), summary.mapDataReason(null, "datt not subcribed"));
        assertEquals(Long.valueOf(3), summary.mapDataReason(null, null));
        // A code of 7 that is already set is kept.
        assertEquals(Long.valueOf(7), summary.mapDataReason(7L, "datt not subcribed"));
        // false gives 0 when no code is set, and null leaves the code null.
        assertEquals(Long.valueOf(0), summary.resolveZeroIfDisabled(null, false));
        assertNull(summary.resolveZeroIfDisabled(null, null));
        // Both flags true add 100 to the code (2 becomes 102); with one flag false, 2 stays 2.
        assertEquals(Long.valueOf(102), summary.offsetIfBothTrue(2L, true, true));
        assertEquals(Long.valueOf(2), summary.offsetIfBothTrue(2L, true, false));
    }

    private static SimStateSnapshot sim(Integer dataState, int voiceState) {
        // The two parameters go into the fields rssi and queryCount as they stand.
        SimStateSnapshot sim = new SimStateSnapshot();
        sim.rssi = dataState;
        sim.queryCount = voiceState;
        return sim;
    }

    private static LinkedList sims(SimStateSnapshot... all) {
        // Builds a raw LinkedList in argument order, the type resolveSubscriptionCode takes.
        LinkedList list = new LinkedList();
        for (SimStateSnapshot one : all) {
            list.add(one);
        }
        return list;
    }
}
