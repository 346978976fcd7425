/*
 * Exercises the three content providers through the application's ContentResolver as different
 * callers, with ShadowBinder switching the calling uid. Each provider call that reaches the
 * service shows up as a started REQUEST intent, which nextEvent pops and checks for action, target
 * class and event number. setUp registers the global provider, the gate and the carrier provider
 * under their authorities before each test. tearDown resets the calling uid and clears the
 * configuration property, so neither leaks into the next test. Some tests write to the global
 * provider's status table first, because the gate and the carrier provider answer from the rows
 * stored there.
 */
package com.htc.mobiledata;

import static com.htc.mobiledata.TestHost.configure;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;

import com.htc.mobiledata.providers.MobileDataKddiProvider;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The providers as the phone and other apps reach them: the public gate, the global provider
 * behind it and KDDI's. A service event shows as the REQUEST started for MobileDataService.
 */
@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {
    /**
     * Authority of the gate; each test appends its path, for example GATE + "dataSetting".
     */
    private static final String GATE = "content://com.htc.mobiledata/";
    /**
     * Authority of the global provider, whose status rows the gate's menu and the carrier
     * provider's connection status read.
     */
    private static final String GLOBAL = "content://com.htc.mobiledata.global/";
    Application app;
    ContentResolver resolver;

    @Before
    public void setUp() {
        // Sends Robolectric's log output to standard out, so provider logs appear in the test
        // output.
        ShadowLog.stream = System.out;
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        Robolectric.setupContentProvider(MobileDataGlobalProvider.class, "com.htc.mobiledata.global");
        Robolectric.setupContentProvider(MobileDataProvider.class, "com.htc.mobiledata");
        Robolectric.setupContentProvider(MobileDataKddiProvider.class, "com.htc.mobiledata.kddi");
    }

    @After
    public void tearDown() {
        // Without this reset, a uid set by one test would still be the caller in the next one.
        ShadowBinder.reset();
        System.clearProperty("htc.config.file");
    }

    private Intent nextEvent(int event) {
        // Started services form a queue and each call pops the oldest, so the checks must follow
        // the order in which the events were sent.
        Intent request = shadowOf(app).getNextStartedService();
        assertNotNull("event " + event, request);
        assertEquals("com.htc.mobiledata.intent.REQUEST", request.getAction());
        assertEquals("com.htc.mobiledata.MobileDataService", request.getComponent().getClassName());
        assertEquals(event, request.getIntExtra("event", 0));
        return request;
    }

    private static String dump(Cursor cursor) {
        // dumpCursorToString writes each row as column=value lines, so
        // phoneReadsTheActionsToRegister can search the text for action=... without depending on
        // column order.
        return cursor == null ? null : DatabaseUtils.dumpCursorToString(cursor);
    }

    @Test
    public void dataSettingAnswersFromTheSwitch() {
        // The gate's dataSetting row reflects the switch as 1 or 0 at the moment of the query.
        assertNull(MobileDataUtils.setMobileData(app, true));
        Cursor on = resolver.query(Uri.parse(GATE + "dataSetting"), null, null, null, null);
        assertTrue(on.moveToFirst());
        assertEquals(1, on.getInt(on.getColumnIndex("value")));
        assertNull(MobileDataUtils.setMobileData(app, false));
        Cursor off = resolver.query(Uri.parse(GATE + "dataSetting"), null, null, null, null);
        assertTrue(off.moveToFirst());
        assertEquals(0, off.getInt(off.getColumnIndex("value")));
    }

    @Test
    public void gateRefusesCallersWithoutRights() {
        // (The host's package manager reports every uid as platform-signed, so the items that
        // admit the platform key are left out here.)
        ShadowBinder.setCallingUid(10123);
        assertNull(resolver.query(Uri.parse(GATE + "intent"), null, null, null, null));
        assertNull(resolver.insert(Uri.parse(GATE + "intent/com.htc.mobiledata.action.ERI_INFO"), new ContentValues()));
        assertNull(resolver.query(Uri.parse(GATE + "status/BOOTUP"), null, null, null, null));
        assertNull(resolver.query(Uri.parse(GATE + "dataSettingMenu"), null, null, null, null));
        assertNull(shadowOf(app).getNextStartedService());

        // The summary is written straight into the global provider, and the gate's menu answers
        // from it once the caller may read it.
        ContentValues summary = new ContentValues();
        summary.put("data", "102");
        resolver.insert(Uri.parse(GLOBAL + "status/DATA_SUMMARY_STATUS"), summary);
        // With the platform permission granted, the same uid may read the menu; the title and
        // summary asserted below come from the stored summary value.
        shadowOf(app).grantPermissions("com.htc.permission.APP_PLATFORM");
        Cursor menu = resolver.query(Uri.parse(GATE + "dataSettingMenu"), null, null, null, null);
        assertTrue(menu.moveToFirst());
        assertEquals("Mobile data", menu.getString(menu.getColumnIndex("title")));
        assertEquals("Connected\n(Airplane mode, data roaming on)", menu.getString(menu.getColumnIndex("summary")));
    }

    @Test
    public void phoneReadsTheActionsToRegister() {
        // The phone uid may read the list of actions; the query also starts event 1 for the
        // service.
        ShadowBinder.setCallingUid(Process.PHONE_UID);
        String actions = dump(resolver.query(Uri.parse(GATE + "intent"), null, null, null, null));
        assertTrue(actions, actions.contains("action=com.htc.mobiledata.action.ERI_INFO"));
        assertTrue(actions, actions.contains("action=android.intent.action.USER_SWITCHED"));
        nextEvent(1);
    }

    @Test
    public void phoneRelaysBroadcastsAndObservers() {
        ShadowBinder.setCallingUid(Process.PHONE_UID);
        ContentValues eri = new ContentValues();
        eri.put("eri_id", 5);
        Uri relayed = Uri.parse(GATE + "intent/com.htc.mobiledata.action.ERI_INFO");
        // Inserting under intent/<action> relays the broadcast: the gate returns the same uri and
        // passes the values to the service as the detail Bundle of event 35.
        assertEquals(relayed, resolver.insert(relayed, eri));
        Bundle detail = nextEvent(35).getParcelableExtra("detail");
        assertEquals(5, detail.getInt("eri_id"));

        ContentValues observed = new ContentValues();
        observed.put("path", "mobile_data");
        // An observer row with a path is sent as event 25, with the path as the brief.
        resolver.insert(Uri.parse(GATE + "observer"), observed);
        assertEquals("mobile_data", nextEvent(25).getStringExtra("brief"));
    }

    @Test
    public void phoneRelaysABroadcastThatCarriesNoValues() {
        ShadowBinder.setCallingUid(Process.PHONE_UID);
        Uri relayed = Uri.parse(GATE + "intent/com.htc.mobiledata.action.ERI_INFO");
        // Null values are accepted: the relay still returns the uri and starts event 35.
        assertEquals(relayed, resolver.insert(relayed, null));
        nextEvent(35);
    }

    @Test
    public void settingUpdatesAreLoggedAndSentToTheService() {
        ShadowBinder.setCallingUid(Process.PHONE_UID);
        ContentValues on = new ContentValues();
        on.put("value", "1");
        // The update reports one row and forwards the category, the value and a sequence number,
        // starting at 1, as event 4.
        assertEquals(1, resolver.update(Uri.parse(GATE + "dataSetting"), on, null, null));
        Bundle request = nextEvent(4).getParcelableExtra("detail");
        assertEquals("dataSetting", request.getString("category"));
        assertEquals("1", request.getString("value"));
        assertEquals(1L, request.getLong("seqNo"));

        // The read happens as the test's own uid; the log still records the phone uid as the
        // writer and holds only the one request.
        ShadowBinder.reset();
        Cursor log = resolver.query(Uri.parse(GATE + "settingRequests"), null, null, null, null);
        assertTrue(log.moveToFirst());
        assertEquals("dataSetting", log.getString(log.getColumnIndex("category")));
        assertEquals(Process.PHONE_UID, log.getInt(log.getColumnIndex("uid")));
        assertEquals(1, log.getCount());
    }

    @Test
    public void blockDataUntilConfirmNeedsTheWifiFeatureAndTheSystem() throws Exception {
        Uri block = Uri.parse(GATE + "status/BLOCK_DATA_UNTIL_USER_CONFIRM");
        ContentValues on = new ContentValues();
        on.put("data", "1");
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        // While the Wi-Fi disconnect flag is off, even the system uid gets 0 rows.
        assertEquals(0, resolver.update(block, on, null, null));

        // With the flag configured, the phone uid is still refused and nothing starts; only the
        // system uid then updates one row.
        configure("Android_Networking.notifyWifiDisconnect=true");
        ShadowBinder.setCallingUid(Process.PHONE_UID);
        assertEquals("only the system", 0, resolver.update(block, on, null, null));
        assertNull(shadowOf(app).getNextStartedService());
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        assertEquals(1, resolver.update(block, on, null, null));
        // A successful update both starts event 6 and broadcasts a TO_PHONE notice to the phone
        // package that names the updated uri.
        nextEvent(6);
        // get(0) takes the first recorded broadcast, so no other broadcast may come before it in
        // this test.
        Intent notice = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.htc.mobiledata.action.TO_PHONE", notice.getAction());
        assertEquals("com.android.phone", notice.getPackage());
        assertEquals(block.toString(), notice.getStringExtra("uri"));
    }

    @Test
    public void dataConnectionEventsAreThrottled() {
        String anyData = "android.intent.action.ANY_DATA_STATE";
        Uri connection = Uri.parse(GLOBAL + "intent/" + anyData);
        ContentValues up = new ContentValues();
        up.put("apnType", "default");
        up.put("apn", "internet");
        up.put("state", "CONNECTED");
        // The first connect starts event 40 with the APN values, followed by event 15.
        resolver.insert(connection, up);
        assertEquals("internet", ((Bundle) nextEvent(40).getParcelableExtra("detail")).getString("apn"));
        nextEvent(15);
        // A second identical connect starts no new event 40, but event 15 still goes out with the
        // action as its brief.
        resolver.insert(connection, up);
        assertEquals("an unchanged APN state is not sent again", anyData, nextEvent(15).getStringExtra("brief"));
        // A third connect within the 700 ms window is held back.
        resolver.insert(connection, up);
        assertNull("a third connect within 700 ms waits", shadowOf(app).getNextStartedService());
        // Deleting the row reports the disconnect, which releases the held connect as event 15.
        resolver.delete(connection, null, null);
        assertEquals("the waiting connect goes out on disconnect", anyData, nextEvent(15).getStringExtra("brief"));

        // Moving the clock forward by 700 ms reopens the window, so the next connect goes out at
        // once.
        ShadowSystemClock.advanceBy(Duration.ofMillis(700));
        resolver.insert(connection, up);
        nextEvent(15);
    }

    @Test
    public void kddiChangeModeAndConnStatusNeedCpa() throws Exception {
        Uri changeMode = Uri.parse("content://com.htc.mobiledata.kddi/changeMode");
        Uri connStatus = Uri.parse("content://com.htc.mobiledata.kddi/getConnStatus");
        ContentValues mode = new ContentValues();
        mode.put("mode", 1);
        // Without the CPA flag, the carrier provider answers both calls with null and starts
        // nothing.
        assertNull(resolver.insert(changeMode, mode));
        assertNull(resolver.query(connStatus, null, null, null, null));
        assertNull(shadowOf(app).getNextStartedService());

        configure("HtcMobileData.SupportCPA=1");
        // With the flag set, changeMode returns a uri and passes the mode to the service as event
        // 37; the mode is compared as text, so its stored type does not matter.
        assertNotNull(resolver.insert(changeMode, mode));
        assertEquals("1", String.valueOf(((Bundle) nextEvent(37).getParcelableExtra("detail")).get("mode")));
        ContentValues state = new ContentValues();
        state.put("data", "600");
        // getConnStatus answers from the connect state written to the global provider's status
        // table; for this stored value, its first column reads as 2.
        resolver.insert(Uri.parse(GLOBAL + "status/CPA_CONNECT_STATE"), state);
        Cursor status = resolver.query(connStatus, null, null, null, null);
        assertTrue(status.moveToFirst());
        assertEquals(2, status.getInt(0));
    }

}
