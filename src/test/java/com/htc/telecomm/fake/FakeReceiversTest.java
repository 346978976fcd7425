/*
 * Robolectric tests that check that the provider's debug receivers follow the system property
 * persist.mdfake.telecomm. With the property unset, no listed action starts with the FAKE prefix,
 * and a receiver built directly has no action and returns null. With it set to "1", every expected
 * action is listed, and broadcasting one either starts TelecommService with a locked LockParcel or
 * sends a request to the phone package. Every test runs with PCO switched on by a temporary
 * properties file that setUp points htc.config.file at. tearDown clears that property and the
 * calling uid that listedActions and the re-fire test set.
 */
package com.htc.telecomm.fake;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;

import com.htc.apputil2.ApiCall;
import com.htc.apputil2.Operation;
import com.htc.ex.TelecommProvider;
import com.htc.ex.TelecommService;
import com.htc.telecomm.parcel.LockParcel;

import java.io.File;
import java.io.FileWriter;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * The debug (fake) receivers that the telecomm provider registers with PCO on: with fake mode on
 * (a developer's setprop persist.mdfake.telecomm 1) they inject or re-deliver their event; with
 * it off they have no action and are not registered.
 */
@RunWith(RobolectricTestRunner.class)
public class FakeReceiversTest {
    /**
     * Authority the provider is created under; the query and insert URIs below are built from it,
     * so the two must stay equal.
     */
    static final String AUTHORITY = "com.htc.telecomm";

    Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A fresh config file per test turns PCO support on; deleteOnExit removes it only when the
        // JVM exits, not after each test.
        File file = File.createTempFile("htc-config", ".properties");
        file.deleteOnExit();
        try (FileWriter out = new FileWriter(file)) {
            out.write("Android_Telephony.support_pco=true\n");
        }
        // Set before any provider is built, since each test builds its provider after setUp has
        // run.
        System.setProperty("htc.config.file", file.getPath());
    }

    @After
    public void tearDown() {
        // Resets the calling uid that listedActions or a test set, so the next test starts as the
        // default caller.
        ShadowBinder.reset();
        System.clearProperty("htc.config.file");
    }

    /** Starts the provider and lists the actions it answers the phone process (uid 1001). */
    Set<String> listedActions() {
        // Each call builds a new provider, so the action list reflects the system properties at
        // the time of the call.
        Robolectric.buildContentProvider(TelecommProvider.class).create(AUTHORITY);
        // The listing is asked for as uid 1001, and the uid is reset right after the query so
        // later calls in the same test run as the default caller.
        ShadowBinder.setCallingUid(1001);
        Set<String> actions = new HashSet<>();
        // getColumnIndexOrThrow fails the test with an exception if the cursor has no "action"
        // column.
        try (Cursor c = app.getContentResolver().query(Uri.parse("content://" + AUTHORITY + "/intent"), null, null, null, null)) {
            while (c.moveToNext()) {
                // The set drops duplicates, so an action registered twice still counts once.
                actions.add(c.getString(c.getColumnIndexOrThrow("action")));
            }
        }
        ShadowBinder.reset();
        return actions;
    }

    @Test
    public void fakeModeOffRegistersNoFake() {
        Set<String> actions = listedActions();
        // Without this check an empty listing would pass the prefix loop below without testing
        // anything.
        assertFalse(actions.isEmpty());
        for (String action : actions) {
            // A null action is tolerated; only non-null actions with the FAKE prefix fail, and the
            // action itself is the failure message.
            assertFalse(action, action != null && action.startsWith("com.htc.telecomm.FAKE"));
        }
        // With fake mode off, a receiver constructed directly has no action, and invoke returns
        // null for any intent.
        assertNull(new FakeLteEmmType7().getAction());
        assertNull(new FakeLteEmmType7().invoke(Operation.RECEIVER_RECEIVED_INTENT, new Intent("x"), 1L, new StringBuilder()));
    }

    @Test
    public void fakeModeOnRegistersTheFakes() {
        // Set before listedActions runs, so the provider sees fake mode on when it lists its
        // actions.
        ShadowSystemProperties.override("persist.mdfake.telecomm", "1");
        Set<String> actions = listedActions();
        for (String action : new String[] { "FAKE_INTERNET_PCO0", "FAKE_INTERNET_PCO2", "FAKE_IMS_PCO3", "FAKE_LTE_EMM7",
                "FAKE_LTE_EMM9", "FAKE_OTA10", "FAKE_SIM_REFRESH", "FAKE_USER_INPUT_SSN", "FAKE_PCO_STATE", "FAKE_QUICK_BOOT",
                "FAKE_ROSIE_DONE", "FAKE_SIM_STATE", "FAKE_BOOT_COMPLETED", "FAKE_OOBE_DONE", "FAKE_EXTRA_SIM_PROVISIONED",
                "FAKE_EXTRA_SIM_UNPROVISIONED", "FAKE_ANY_DATA", "FAKE_DATA_SLOT", "FAKE_PHONE_TYPE", "FAKE_SERVICE_STATE" }) {
            // Only presence is checked, so the provider may list more actions than these twenty.
            assertTrue(action, actions.contains("com.htc.telecomm." + action));
        }
    }

    @Test
    public void refireFakeRedeliversItsEventToTelecommService() {
        ShadowSystemProperties.override("persist.mdfake.telecomm", "1");
        Robolectric.buildContentProvider(TelecommProvider.class).create(AUTHORITY);
        // The insert runs as this process's own uid rather than as the phone's uid.
        ShadowBinder.setCallingUid(Process.myUid());
        // The path ends with the full action of the receiver to re-fire; the values are empty.
        app.getContentResolver().insert(Uri.parse("content://" + AUTHORITY + "/intent/com.htc.telecomm.FAKE_QUICK_BOOT"), new ContentValues());
        // getNextStartedService removes the intent it returns; a null here would fail the next
        // line.
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(TelecommService.class.getName(), sent.getComponent().getClassName());
        // The RequestParcel extra is decoded by ApiCall.fromParcelable and cast to LockParcel,
        // which is expected to be locked.
        LockParcel lock = (LockParcel) ApiCall.fromParcelable(sent.getParcelableExtra("RequestParcel"), null);
        assertTrue(lock.locked);
    }

    /** Sends a fake's broadcast as a developer's adb would. */
    void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        // Idling the main looper delivers the broadcast to its receivers before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void fakeBroadcastReachesItsReceiverOnlyInFakeMode() {
        broadcast("com.htc.telecomm.FAKE_QUICK_BOOT");
        // With fake mode still off, the same broadcast starts no service.
        assertNull(shadowOf(app).peekNextStartedService());
        // Nothing is rebuilt after this override, so the second broadcast reaches the receiver
        // only if it reads the property when the broadcast arrives.
        ShadowSystemProperties.override("persist.mdfake.telecomm", "1");
        broadcast("com.htc.telecomm.FAKE_QUICK_BOOT");
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(TelecommService.class.getName(), sent.getComponent().getClassName());
        assertTrue(((LockParcel) ApiCall.fromParcelable(sent.getParcelableExtra("RequestParcel"), null)).locked);
    }

    @Test
    public void radioFakeLoopsBackToItsRegistrant() {
        ShadowSystemProperties.override("persist.mdfake.telecomm", "1");
        broadcast("com.htc.telecomm.FAKE_LTE_EMM7");

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last recorded broadcast is taken, because the list also holds the fake action that
        // was just sent.
        Intent loopback = sent.get(sent.size() - 1);
        assertEquals("com.htc.intent.action.SERVICE_REQUEST", loopback.getAction());
        assertEquals("com.android.phone", loopback.getPackage());
        assertEquals("Loopback", loopback.getStringExtra("path"));
        assertEquals("registerForLteEmmCauseCodeReceived", loopback.getStringExtra("Loopback"));
        // The loopback request carries the registrant's name and an exact two-element int array.
        assertArrayEquals(new int[] { 0, 7 }, loopback.getIntArrayExtra("IntArray"));
    }

    @Test
    public void userInputFakeSendsPoaSsn() {
        ShadowSystemProperties.override("persist.mdfake.telecomm", "1");
        broadcast("com.htc.telecomm.FAKE_USER_INPUT_SSN");

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // As above, the phone request is the last broadcast recorded.
        Intent memory = sent.get(sent.size() - 1);
        assertEquals("memory", memory.getStringExtra("path"));
        assertArrayEquals(new String[] { "POA", "SSN", "3333" }, memory.getStringArrayExtra("data"));
    }
}
