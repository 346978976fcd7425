/*
 * Unit checks that call single SIM-pipeline classes directly, with no running service. An IMSI
 * reply bundle is read into a slot array. A SvcpHtcSimInfo timeout and a later stale answer are
 * fed through SimImsiQueryTask. SimQueryRequest runs against the shadow telephony, SimStateService
 * is handed its two replies by hand, and a ConnectionInfo makes the round trip through
 * SimHistoryRow. Each test builds its own objects, so no state passes between tests.
 */
package com.htc.mobiledata.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.telephony.TelephonyManager;

import java.util.LinkedList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the SIM jobs rest on: how an IMSI answer is read, how a slot without a subscription
 * reads, how SimStateService orders and checks the replies, and how a state is kept in the
 * history table.
 */
@RunWith(RobolectricTestRunner.class)
public class SimPipelineRulesTest {

    @Test
    public void imsiAnswerKeepsSlotOrderAndAFailedReadAnswersNothing() {
        // Only slot2 carries a number; slot1 holds an empty string, which the assertions show is
        // read as no IMSI and left out of the log.
        Bundle extras = new Bundle();
        extras.putString("slot2_gsm_imsi", "234150987654321");
        extras.putString("slot1_gsm_imsi", "");
        StringBuilder log = new StringBuilder();
        SvcpHtcSimInfo simInfo = new SvcpHtcSimInfo();
        // The answer is a four-entry array indexed by slot number, so slot2 lands at index 2 and
        // each slot without a usable value stays null.
        assertArrayEquals(new String[] {null, null, "234150987654321", null}, simInfo.readSimImsis(extras, log));
        assertEquals(" slot2_gsm_imsi", log.toString());
        // Null extras, the shape of a failed read, give a null array rather than an array of
        // nulls.
        assertNull("a failed read has no extras", simInfo.readSimImsis(null, new StringBuilder()));
    }

    @Test
    public void timedOutImsiReadAnswersItsRequestsAndALateAnswerIsDropped() {
        SvcpHtcSimInfo simInfo = new SvcpHtcSimInfo();
        SimImsiQueryTask ask = new SimImsiQueryTask(simInfo);
        ask.result = new RqojSimQueryAllImsi("a");
        // Running a fresh query returns the timeout request it scheduled; that object is then fed
        // back in to make the read expire.
        Object timeout = ask.execute(null);
        assertTrue("a started read schedules its timeout", timeout instanceof SvcpHtcSimInfo.RqojHtcSimInfoTimeOut);
        // Kept so the last check can show that the next read runs on a different timer from the
        // one the expired read left.
        Object firstThread = simInfo.timer;

        SimImsiQueryTask expire = new SimImsiQueryTask(simInfo);
        expire.result = (SvcpHtcSimInfo.RqojHtcSimInfoTimeOut) timeout;
        // Expiry answers FALSE, marks the info as queried and clears startTime, so no read counts
        // as in flight.
        assertEquals(Boolean.FALSE, expire.execute(null));
        assertTrue(simInfo.queried);
        assertNull(simInfo.startTime);

        SvcpHtcSimInfo.RqojHtcSimInfo late = new SvcpHtcSimInfo.RqojHtcSimInfo(simInfo, "a");
        // waitCount 1 and empty extras make it look like the answer to the expired read; with no
        // read in flight it yields null.
        late.waitCount = 1;
        late.extras = new Bundle();
        SimImsiQueryTask answer = new SimImsiQueryTask(simInfo);
        answer.result = late;
        assertNull("a late answer is stale", answer.execute(null));

        SimImsiQueryTask again = new SimImsiQueryTask(simInfo);
        again.result = new RqojSimQueryAllImsi("b");
        again.execute(null);
        // A new read after the timeout counts one slot and runs on a new timer object.
        assertEquals(1, simInfo.slotCount);
        assertTrue("the next read leaves the timed-out thread", simInfo.timer != firstThread);
    }

    @Test
    public void slotWithoutSubscriptionReadsAsAbsent() {
        TelephonyManager telephony = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(telephony).setSubscriberId("310260123456789");
        SimQueryRequest query = new SimQueryRequest();
        // The subscription array gives slot 0 no id and slot 1 the id -1; only the shadow's single
        // ready SIM backs the call.
        LinkedList accounts = query.queryAccounts(new RqojSimQueryPerform2("q"), 35, telephony,
                new Long[] {null, -1L}, new StringBuilder());
        TimedStateInfo first = (TimedStateInfo) accounts.get(0);
        // slotId holds a SIM state here, so slot 0 reports the shadow's ready state together with
        // its subscriber id.
        assertEquals(Integer.valueOf(TelephonyManager.SIM_STATE_READY), first.slotId);
        assertEquals("310260123456789", first.imsi);
        TimedStateInfo second = (TimedStateInfo) accounts.getLast();
        assertEquals(Integer.valueOf(1), second.slot);
        // The -1 id reads as an absent, disabled slot with no IMSI, and the request records a
        // failure for it.
        assertEquals(Integer.valueOf(TelephonyManager.SIM_STATE_ABSENT), second.slotId);
        assertEquals(Boolean.FALSE, second.enabled);
        assertNull(second.imsi);
        assertTrue(query.hadFailure);
    }

    @Test
    public void stateQueryWaitsForBothRepliesAndTheSlotImsiCorrectsTheSim() {
        SimStateService service = new SimStateService();
        RqojSimStateQuery query = new RqojSimStateQuery("q");
        StringBuilder log = new StringBuilder();
        // The logged count shows that one query was started for SimStateService to wait on.
        service.requestSimQueries(query, false, false, log);
        assertEquals(" query-init 1", log.toString());

        TimedStateInfo sim = new TimedStateInfo(35);
        sim.slot = 0;
        sim.subId = 1L;
        sim.slotId = TelephonyManager.SIM_STATE_READY;
        sim.imsi = "310260111111111";
        sim.mccMnc = "310260";
        LinkedList accounts = new LinkedList();
        accounts.add(sim);
        log.setLength(0);
        service.onImsiUpdate(query, 1, accounts, false, log);
        // With only the IMSI side answered, the query keeps waiting, and the log names the replies
        // still due.
        assertTrue(log.toString(), log.toString().endsWith("waiting imsi+db"));

        log.setLength(0);
        // The slot array has a second IMSI at index 1; the assertions show that it replaces the
        // IMSI in the SIM record before the query is answered.
        service.onSimUpdate(query, 1, new String[] {null, "310260999999999"}, false, log);
        assertTrue("the SIM record takes the slot's IMSI: " + log, log.toString().contains("[000001]"));
        assertTrue(log.toString().contains("3102609."));
        assertTrue("the waiting query is answered: " + log, log.toString().endsWith(" responded"));

        log.setLength(0);
        // The call above already answered the query, so this reply matches nothing and is logged
        // as invalid.
        service.onSimUpdate(query, 1, new String[0], false, log);
        assertTrue("a reply no query waits for is dropped: " + log, log.toString().contains("invalid"));
    }

    @Test
    public void historyRowKeepsTheStateAndReadsAReplacedRowBack() {
        ConnectionInfo state = new ConnectionInfo();
        state.startTime = 1L;
        state.endTime = 7L;
        state.apnName = "310260123456789";
        state.apnType = "310260";
        state.apnId = 5L;
        state.apnEnabled = true;
        state.apnRequested = true;
        SimHistoryRow row = SimHistoryRow.fromState(state);
        // A plain state is stored with type 130 and is not marked.
        assertEquals(Long.valueOf(130), row.type);
        assertFalse(row.isMarked());

        // 130 + 2000 is the value a replaced row gets in SimStateServiceTest; reading it back
        // still restores every field.
        row.type = 2130L;
        ConnectionInfo back = row.toState();
        assertEquals(Long.valueOf(1), back.startTime);
        assertEquals(Long.valueOf(7), back.endTime);
        assertEquals("310260123456789", back.apnName);
        assertEquals(Long.valueOf(5), back.apnId);
        assertEquals(Boolean.TRUE, back.apnEnabled);
        assertTrue(back.apnRequested);
        // connected was never set on the input and reads back false.
        assertFalse(back.connected);
    }
}
