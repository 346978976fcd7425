/*
 * Tests TelecommService's SIM cache with two SIMs under Robolectric. twoSims writes a temporary
 * properties file with PCO on, points htc.config.file at it, and gives subscriptions 1 and 2, in
 * slots 0 and 1, each its own shadow TelephonyManager and IMSI. query starts a new TelecommService
 * with a CacheQuery as its RequestParcel and idles the main looper until the query has a result,
 * the service stops itself, or ten seconds pass. historyRows polls the simSecurity table until it
 * holds the expected number of rows. The tests check the returned records per slot, the history
 * rows, the providers' dump output, and that a batch containing a bad row stores nothing.
 */
package com.htc.telecomm.simcache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.htc.ex.TelecommService;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

/** The SIM cache in TelecommService on a two-slot phone. */
@RunWith(RobolectricTestRunner.class)
public class SimCacheTest {
    final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // twoSims sets this property, and clearing it sends the next test back to the default file
        // name.
        System.clearProperty("htc.config.file");
    }

    /** A phone with PCO on and a SIM in each slot, as its telephony reports them. */
    void twoSims(String imsi1, String imsi2) throws Exception {
        // Each call writes a new file, which is deleted when the JVM exits.
        File config = File.createTempFile("htc-config", ".properties");
        config.deleteOnExit();
        try (FileWriter w = new FileWriter(config)) {
            w.write("Android_Telephony.support_pco=true\n");
        }
        System.setProperty("htc.config.file", config.getPath());
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        String[] imsis = { imsi1, imsi2 };
        for (int slot = 0; slot < 2; slot++) {
            TelephonyManager sim = Shadow.newInstanceOf(TelephonyManager.class);
            shadowOf(sim).setSubscriberId(imsis[slot]);
            // The subscription id is the slot plus one, so slot 0 gets subId 1 and slot 1 gets
            // subId 2.
            shadowOf(tm).setTelephonyManagerForSubscriptionId(slot + 1, sim);
        }
        shadowOf(tm).setPhoneCount(2);
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(2).setSimSlotIndex(1).buildSubscriptionInfo());
    }

    /**
     * A CacheQuery sent to a fresh TelecommService instance, the main looper idled until it is
     * answered or the service stops itself.
     */
    SimRecord[] query(long stamp) throws InterruptedException {
        CacheQuery query = new CacheQuery("test");
        query.timestamp = stamp;
        Intent intent = new Intent("com.htc.telecomm.intent.REQUEST").setClass(app, TelecommService.class)
                .putExtra("RequestParcel", query.toParcelable());
        // Each call builds a new service instance, so nothing from an earlier query's instance is
        // reused.
        TelecommService s = Robolectric.buildService(TelecommService.class, intent).create().startCommand(0, 1).get();
        long end = System.currentTimeMillis() + 10000;
        // The 10 ms sleep gives time to work that runs off the main looper. If none of the three
        // exit conditions is met within ten seconds, getResult is still null and null is returned.
        while (query.getResult() == null && !shadowOf(s).isStoppedBySelf() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return (SimRecord[]) query.getResult();
    }

    @Test
    public void aQueryNewerThanTheCacheFetchesTheImsisOfBothSlotsIntoTheHistory() throws Exception {
        twoSims("310260000000001", "310260000000002");
        SimRecord[] records = query(SystemClock.elapsedRealtime());
        assertEquals(2, records.length);
        // Records come in slot order. A GSM SIM's IMSI fills gsmImsi and leaves cdmaImsi null.
        assertEquals("310260000000001", records[0].gsmImsi);
        assertEquals(null, records[0].cdmaImsi);
        assertEquals("310260000000002", records[1].gsmImsi);
        assertEquals(Integer.valueOf(2), records[1].subId);
        // The fetched IMSIs go into the SIM history, a row per SIM.
        assertEquals(2, historyRows(2));
    }

    @Test
    public void whenASimLosesItsImsiTheQueryIsAnsweredWithTheOtherAndTheHistoryKeepsTheRest() throws Exception {
        twoSims("310260000000001", "311480000000002");
        TelephonyManager second = app.getSystemService(TelephonyManager.class).createForSubscriptionId(2);
        // createForSubscriptionId(2) returns the instance that twoSims registered, so only the
        // second SIM turns CDMA.
        shadowOf(second).setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        assertEquals(2, query(SystemClock.elapsedRealtime()).length);
        assertEquals(2, historyRows(2));
        // the second SIM's IMSI goes empty: the phone's answer is the first SIM's only
        shadowOf(second).setSubscriberId("");
        // Moving the clock on makes the second query's timestamp one second later than the
        // first's.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        SimRecord[] records = query(SystemClock.elapsedRealtime());
        assertEquals("310260000000001", records[0].gsmImsi);
        // The count stays at 2, so the emptied SIM's row is still in the history.
        assertEquals(2, historyRows(2));
    }

    @Test
    public void eachSlotReportsTheCarrierOfItsOwnSim() throws Exception {
        twoSims("310260000000001", "311480000000002");
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        // the default subscription is the first SIM's
        shadowOf(tm).setSimOperator("310260");
        // Each subscription gets its own operator, so records[1] must show "311480" and not the
        // default subscription's "310260".
        shadowOf(tm.createForSubscriptionId(1)).setSimOperator("310260");
        shadowOf(tm.createForSubscriptionId(2)).setSimOperator("311480");
        SimRecord[] records = query(SystemClock.elapsedRealtime());
        assertEquals("310260", records[0].operator);
        assertEquals("311480", records[1].operator);
    }

    /** What the system's dump of a provider prints. */
    String dump(String authority) {
        StringWriter out = new StringWriter();
        // The local provider instance is dumped directly, with no file descriptor and no
        // arguments.
        app.getContentResolver().acquireContentProviderClient(authority).getLocalContentProvider().dump(null, new PrintWriter(out, true), new String[0]);
        return out.toString();
    }

    @Test
    public void dumpingTheProvidersPrintsTheirHistoryAndTheSimHistory() throws Exception {
        twoSims("310260000000001", "310260000000002");
        query(SystemClock.elapsedRealtime());
        assertEquals(2, historyRows(2));
        // the database's own history in each store; the SIM rows are the global store's (TelecommProvider hands simSecurity on to it)
        String own = dump("com.htc.telecomm");
        assertTrue(own, own.contains("----[_history]----") && own.contains("1: create 11"));
        String global = dump("com.htc.telecomm.global");
        assertTrue(global, global.contains("----[sim]----"));
        // split returns one more piece than there are occurrences, so two "subId=" entries give
        // three pieces, and three minus one is 2.
        assertEquals(2, global.split("subId=").length - 1);
    }

    @Test
    public void theHistoryTableAnswersTheAskedColumnsAndABatchWithABadRowStoresNothing() throws Exception {
        Uri history = Uri.parse("content://com.htc.telecomm/simSecurity");
        try (Cursor c = app.getContentResolver().query(history, new String[] { "subId" }, null, null, null)) {
            // A one-column projection must come back with exactly that column.
            assertArrayEquals(new String[] { "subId" }, c.getColumnNames());
        }
        ContentValues row = new ContentValues();
        row.put("keyType", 0x200000000L);
        row.put("subId", 1L);
        ContentValues updateWithoutTarget = new ContentValues();
        updateWithoutTarget.put("keyType", 0x400000000L);
        // The first row has both keyType and subId, and the second has only keyType. The result of
        // 0 stored rows shows that the valid first row is dropped along with the bad second row.
        assertEquals(0, app.getContentResolver().bulkInsert(history, new ContentValues[] { row, updateWithoutTarget }));
        assertEquals(0, historyRows(0));
    }

    private int historyRows(int expected) throws InterruptedException {
        int rows = -1;
        // The loop tries at most 300 times, about three seconds of sleeps, and stops early once
        // the count equals expected. The last count is returned so a failed assertion shows the
        // real number, and -1 stands for a null cursor.
        for (int i = 0; i < 300 && rows != expected; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            try (Cursor c = app.getContentResolver().query(Uri.parse("content://com.htc.telecomm/simSecurity"),
                    null, null, null, null)) {
                rows = c == null ? -1 : c.getCount();
            }
        }
        return rows;
    }
}
