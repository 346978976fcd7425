/*
 * Drives MobileDataService end to end under Robolectric. Each test sets the shadow telephony and
 * subscription, starts the service with the event-11 intent, and pumps the main looper until the
 * service stops itself. It then reads what landed in the simStatus table or in the logs. For a
 * second start in the same test, awaitRows must run first so the first write lands before the SIM
 * changes, and finish must follow the last start. The tests share only the application and its
 * TelephonyManager.
 */
package com.htc.mobiledata.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.htc.mobiledata.MobileDataService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

/**
 * The SIM pipeline of MobileDataService as a device drives it: a SIM state change (event 11)
 * makes SimStateService query the SIM properties (SimQueryRequest), the IMSI of each slot
 * (SvcpHtcSimInfo) and the stored history (SimHistoryRequest), merge them per slot and write the
 * result to the simStatus table of the mobile-data provider.
 */
@RunWith(RobolectricTestRunner.class)
public class SimStateServiceTest {
    /**
     * Read back through the app's content resolver, so the rows come from the provider the service
     * writes to.
     */
    private static final String SIM_STATUS = "content://com.htc.mobiledata/simStatus";
    private final Application app = RuntimeEnvironment.getApplication();
    private final TelephonyManager telephony = app.getSystemService(TelephonyManager.class);

    @Test
    public void simStateChangeWritesTheSlotStateToSimStatus() {
        // A ready SIM in slot 0 with subscription id 1, so the expected row has slot 0 and subid
        // 1.
        insertSim("310260123456789", "8901260123456789012");
        finish(start());
        List<ContentValues> rows = simStatusRows();
        ContentValues sim = rowOfSlot(rows, 0L);
        assertNotNull("a row for slot 0 in " + rows, sim);
        assertEquals(Long.valueOf(1), sim.getAsLong("subid"));
        assertEquals(Long.valueOf(TelephonyManager.SIM_STATE_READY), sim.getAsLong("state"));
        // insertSim sets the first six IMSI digits as the SIM operator, here 310260, and that
        // value is stored as the MCC-MNC.
        assertEquals("310260", sim.getAsString("lastMccMnc"));
        byte[] imsi = sim.getAsByteArray("lastImsi");
        assertNotNull("the IMSI is stored", imsi);
        // The blob must not contain the IMSI digits as plain text; only that is checked, not how
        // it is encoded.
        assertFalse("the IMSI is stored encrypted", new String(imsi).contains("310260123456789"));
        assertNotNull(sim.getAsByteArray("lastIccid"));
    }

    @Test
    public void absentSimIsWrittenAsAbsentWithNoIdentity() {
        // insertSim is not called, so there is no subscriber id and no subscription, only the
        // absent state.
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        finish(start());
        ContentValues sim = rowOfSlot(simStatusRows(), 0L);
        assertNotNull(sim);
        assertEquals(Long.valueOf(TelephonyManager.SIM_STATE_ABSENT), sim.getAsLong("state"));
        // simStatusRows leaves a null blob column out, so a missing key means the stored IMSI is
        // null.
        assertFalse(sim.containsKey("lastImsi"));
        assertTrue(TextUtils.isEmpty(sim.getAsString("lastMccMnc")));
    }

    @Test
    public void imsiOfEachSlotIsAnsweredToSimStateService() {
        insertSim("310260123456789", "8901260123456789012");
        finish(start());
        // The first log shows the IMSI reply for the first slot, and the second shows
        // SimStateService taking it; both are substring matches.
        assertTrue(logged("MdScSimInfo", "response 1th slot1_gsm_imsi*1"));
        assertTrue("SimStateService takes the answer", logged("MdScSimSt", "imsi 1"));
    }

    @Test
    public void missingSimIsAnsweredEmpty() {
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        finish(start());
        // With no SIM the reply still comes, without an IMSI key, so SimStateService is not left
        // waiting.
        assertTrue(logged("MdScSimInfo", "response 1th*1"));
        assertTrue(logged("MdScSimSt", "imsi 1"));
    }

    @Test
    public void historyRecordsANewSimAndKeepsOnlyTheLastOnePerSlot() {
        insertSim("310260123456789", "8901260123456789012");
        ServiceController<MobileDataService> service = start();
        // Waits for the first row before the SIM changes; otherwise the second start could arrive
        // before the first write, and only one SIM would be recorded.
        awaitRows(1);
        // Kept so the check below can show that the old row's type is raised by 2000 once it is
        // replaced.
        long firstType = simStatusRows().get(0).getAsLong("type");
        shadowOf(telephony).setSubscriberId("234150987654321");
        shadowOf(telephony).setSimSerialNumber("8944150987654321098");
        shadowOf(telephony).setSimOperator("23415");
        // Start id 2 goes as a second delivery to the same running service instance.
        service.withIntent(simChanged()).startCommand(0, 2);
        finish(service);

        List<ContentValues> inserted = simStatusRows();
        ContentValues first = inserted.get(0);
        // The search for the new SIM's row starts after the first row, since the first row is also
        // for slot 0.
        ContentValues last = rowOfSlot(inserted.subList(1, inserted.size()), 0L);
        assertNotNull("the new SIM is recorded: " + inserted, last);
        assertEquals("23415", last.getAsString("lastMccMnc"));
        // seqNo grows with each insert, so the new row's value is the larger one.
        assertTrue(last.getAsLong("seqNo") > first.getAsLong("seqNo"));
        // The row of the SIM that left the slot is marked as replaced (type + 2000).
        assertEquals(firstType + 2000, (long) first.getAsLong("type"));
    }

    @Test
    public void unchangedSimIsNotWrittenAgain() {
        insertSim("310260123456789", "8901260123456789012");
        ServiceController<MobileDataService> service = start();
        // The count after the first write; a second event with the same SIM must add no row.
        int written = awaitRows(1);
        service.withIntent(simChanged()).startCommand(0, 2);
        finish(service);
        assertEquals(written, simStatusRows().size());
    }

    private void insertSim(String imsi, String iccid) {
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(telephony).setSubscriberId(imsi);
        shadowOf(telephony).setSimSerialNumber(iccid);
        // The first six digits, 310260 for the default SIM, become the SIM operator and so the
        // stored MCC-MNC.
        shadowOf(telephony).setSimOperator(imsi.substring(0, 6));
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).buildSubscriptionInfo());
    }

    private Intent simChanged() {
        // The explicit component makes Robolectric deliver the intent to the service, and the
        // event extra selects the SIM pipeline.
        return new Intent("com.htc.mobiledata.intent.REQUEST").setClass(app, MobileDataService.class)
                .putExtra("event", 11);
    }

    private ServiceController<MobileDataService> start() {
        // Creates the service, then delivers start id 1; nothing further runs until the caller
        // pumps the looper.
        return Robolectric.buildService(MobileDataService.class, simChanged()).create().startCommand(0, 1);
    }

    /** Runs the main looper one task at a time until the simStatus rows reach the count. */
    private int awaitRows(int count) {
        // At most 500 rounds: a queued task is run, and when the looper is idle the thread sleeps
        // 10 ms so background work can post its results.
        for (int i = 0; i < 500 && simStatusRows().size() < count; i++) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                sleep();
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        return simStatusRows().size();
    }

    /** Waits (the main looper's clock moving on) until the components are idle and the service has stopped itself. */
    private void finish(ServiceController<MobileDataService> service) {
        for (int i = 0; i < 500 && !shadowOf(service.get()).isStoppedBySelf(); i++) {
            // Each round moves the looper clock on by 100 ms so delayed timeouts fire; 500 rounds
            // cover 50 s of looper time and about 5 s of real sleep.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            sleep();
        }
        // Fails the test if the service has not stopped itself within those rounds.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            // An interrupt becomes a test failure instead of being swallowed.
            throw new AssertionError(e);
        }
    }

    /** The simStatus rows of the mobile-data provider, oldest first. */
    private List<ContentValues> simStatusRows() {
        List<ContentValues> rows = new ArrayList<>();
        // Sorted by _id so the oldest row comes first, which the history test relies on when it
        // takes row 0.
        try (Cursor c = app.getContentResolver().query(Uri.parse(SIM_STATUS), null, null, null, "_id")) {
            // A null cursor gives an empty list.
            while (c != null && c.moveToNext()) {
                ContentValues row = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(c, row);
                for (String blob : new String[] {"lastImsi", "lastIccid"}) {
                    int column = c.getColumnIndex(blob);
                    // Both blob columns are removed from the generic copy and re-added through
                    // getBlob, so they hold byte arrays and are absent when the column is null or
                    // missing.
                    row.remove(blob);
                    if (column >= 0 && !c.isNull(column)) {
                        row.put(blob, c.getBlob(column));
                    }
                }
                rows.add(row);
            }
        }
        return rows;
    }

    private static ContentValues rowOfSlot(List<ContentValues> rows, Long slot) {
        for (ContentValues row : rows) {
            // Written as slot.equals(value), so a row with no slot value simply does not match.
            if (slot.equals(row.getAsLong("slot"))) {
                return row;
            }
        }
        // Null when no row has that slot; callers assert non-null and put the rows in the message.
        return null;
    }

    private static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // A substring match over every message of the tag, so extra text around the fragment
            // is allowed.
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }
}
