/*
 * Drives the app's two providers and MobileDataService through Robolectric, as the device and
 * system would. Each test writes a setting through a provider update, usually under the system
 * uid, and lets TestHost deliver the service starts that write queued. It then reads back the
 * provider tables, the global status rows, Settings values and the activities that were started.
 * Most tests first deliver a start that carries the boot action, so the service has already
 * handled a boot before the event under test. setUp and tearDown wrap every test, so each test
 * begins with both providers registered, the default caller uid and no configuration file.
 */
package com.htc.mobiledata.services;

import static com.htc.mobiledata.TestHost.runEvents;
import static com.htc.mobiledata.TestHost.request;
import static com.htc.mobiledata.TestHost.configure;
import static com.htc.mobiledata.TestHost.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.htc.mobiledata.MobileDataGlobalProvider;
import com.htc.mobiledata.MobileDataProvider;
import com.htc.mobiledata.MobileDataService;
import com.htc.mobiledata.MobileDataUtils;
import com.htc.mobiledata.dialog.BlockDataConfirmUi;
import com.htc.mobiledata.dialog.RoamingWarningDialog;
import com.htc.mobiledata.dialog.roamingwarning.RoamingAreaChangeWarningDialogVzw;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLog;

/**
 * The data and roaming requests as the app joins them: a setting update through the provider is
 * logged and sent to MobileDataService, whose components apply it.
 */
@RunWith(RobolectricTestRunner.class)
public class DataRequestsTest {
    /**
     * Authority prefix of MobileDataProvider; a table name such as dataSetting, settingRequests or
     * status/<name> is appended to it.
     */
    private static final String GATE = "content://com.htc.mobiledata/";
    /**
     * Authority prefix of MobileDataGlobalProvider, which the tests read through status/<name>
     * rows.
     */
    private static final String GLOBAL = "content://com.htc.mobiledata.global/";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    @Before
    public void setUp() {
        // Sends the app's log to standard output, so a failing test shows the service's trace next
        // to the assertion.
        ShadowLog.stream = System.out;
        // Registers both providers under their authorities, so the resolver calls in every test
        // reach them.
        Robolectric.setupContentProvider(MobileDataGlobalProvider.class, "com.htc.mobiledata.global");
        Robolectric.setupContentProvider(MobileDataProvider.class, "com.htc.mobiledata");
    }

    @After
    public void tearDown() {
        // Drops any calling uid a test left set, so the next test starts as the default caller.
        ShadowBinder.reset();
        // Removes the path that configure() set, so a configuration written in one test is not
        // pointed to by the next.
        System.clearProperty("htc.config.file");
    }

    @Test
    public void dataSettingRequestIsTakenFromTheLogAndTheLogCleared() {
        // Makes the write as the system uid; the uid is reset right after, so later calls in this
        // test run as the default caller.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        update("dataSetting", "0");
        ShadowBinder.reset();
        // Delivers the start the update queued; TestHost.start returns only after the service
        // stopped itself, or after 300 rounds.
        runEvents();
        // The handled request is gone from the log, and SETTING_REQ_COMPL_IDX holds 1, the number
        // of that first request.
        Cursor log = resolver.query(Uri.parse(GATE + "settingRequests"), null, null, null, null);
        assertEquals("the handled request leaves the log", 0, log.getCount());
        Cursor done = resolver.query(Uri.parse(GLOBAL + "status/SETTING_REQ_COMPL_IDX"), null, null, null, null);
        assertTrue(done.moveToFirst());
        assertEquals(1L, done.getLong(done.getColumnIndex("data")));

        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        update("dataSetting", "1");
        // This second start is read from the queue and not delivered, so its detail bundle still
        // shows the seqNo the update gave it: 2, one past the 1 above.
        Intent next = shadowOf(app).getNextStartedService();
        assertEquals("numbering goes on after the cleared log", 2L,
                ((android.os.Bundle) next.getParcelableExtra("detail")).getLong("seqNo"));
    }

    @Test
    public void requestsLoggedWhileTheServiceWasDownAreTakenAtItsStart() {
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        update("dataSetting", "1");
        update("roamingSetting", "0");
        ShadowBinder.reset();
        // Takes both queued starts off the queue without delivering them, so the service never
        // sees the two requests and both rows stay in the log.
        while (shadowOf(app).getNextStartedService() != null) {
            // the change events are lost
        }
        assertEquals(2, resolver.query(Uri.parse(GATE + "settingRequests"), null, null, null, null).getCount());
        // A start with the boot action alone handles the logged requests: the count goes from 2 to
        // 0.
        start(request(2).putExtra("brief", Intent.ACTION_BOOT_COMPLETED));
        assertEquals(0, resolver.query(Uri.parse(GATE + "settingRequests"), null, null, null, null).getCount());
    }

    @Test
    public void airplaneModeGraysOutTheDataSettingWhileOn() throws Exception {
        // Gray-out support has to be configured before the boot start, since every start builds a
        // new service that reads this file.
        configure("HtcMobileData.SupportMobileDataGrayOut=1");
        start(request(2).putExtra("brief", Intent.ACTION_BOOT_COMPLETED));
        // With airplane mode set to 1, an event 8 start sets uiGrayOut to 1 and bit 0 of
        // GRAYOUT_DATA_SETTING.
        Settings.Global.putInt(resolver, Settings.Global.AIRPLANE_MODE_ON, 1);
        start(request(8));
        assertEquals(1, grayOut());
        assertEquals("the flight bit", 1L, grayOutBits() & 1L);
        // Clearing airplane mode and sending event 8 again clears bit 0; only that bit is checked,
        // so any other bits of the status are left out of the assertion.
        Settings.Global.putInt(resolver, Settings.Global.AIRPLANE_MODE_ON, 0);
        start(request(8));
        assertEquals(0L, grayOutBits() & 1L);
    }

    private int grayOut() {
        // Fails the test if dataSetting returns no row.
        Cursor data = resolver.query(Uri.parse(GATE + "dataSetting"), null, null, null, null);
        assertTrue(data.moveToFirst());
        return data.getInt(data.getColumnIndex("uiGrayOut"));
    }

    private long grayOutBits() {
        // A missing row or a null data column reads as 0, that is, no bits set.
        Cursor status = resolver.query(Uri.parse(GLOBAL + "status/GRAYOUT_DATA_SETTING"), null, null, null, null);
        return status.moveToFirst() && !status.isNull(status.getColumnIndex("data"))
                ? status.getLong(status.getColumnIndex("data")) : 0L;
    }

    @Test
    public void roamingOnRequestWaitsForTheWarningDialog() {
        // Roaming starts off, so the request below is a change from 0 to 1.
        Settings.Global.putInt(resolver, Settings.Global.DATA_ROAMING, 0);
        start(request(2).putExtra("brief", Intent.ACTION_BOOT_COMPLETED));
        // Empties the queue of activities the boot started, so the check below sees only what the
        // roaming request opened.
        dialogs();
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        update("roamingSetting", "1");
        ShadowBinder.reset();
        runEvents();
        assertTrue(dialogs().contains(RoamingWarningDialog.class.getName()));
        // Roaming stays FALSE because the change waits for the dialog's answer, which this test
        // never gives.
        assertEquals("not applied before the answer", Boolean.FALSE, MobileDataUtils.getDataRoaming(app, null));
    }

    @Test
    public void dataSlotMovesToTheSimThatIsReady() {
        TelephonyManager phone = app.getSystemService(TelephonyManager.class);
        // A two-slot phone whose slot 0 has no SIM and slot 1 is ready; "prefer network" is 0
        // before the boot.
        shadowOf(phone).setActiveModemCount(2);
        shadowOf(phone).setPhoneCount(2);
        shadowOf(phone).setSimState(0, TelephonyManager.SIM_STATE_ABSENT);
        shadowOf(phone).setSimState(1, TelephonyManager.SIM_STATE_READY);
        Settings.System.putInt(resolver, "prefer network", 0);
        start(request(2).putExtra("brief", Intent.ACTION_BOOT_COMPLETED));
        // After the boot, "prefer network" points to slot index 1, the only ready SIM.
        assertEquals(1, Settings.System.getInt(resolver, "prefer network", -1));

        // With slot1_is_checked set to 0 and slot 0 now ready, an event 26 start moves "prefer
        // network" back to 0.
        Settings.System.putInt(resolver, "slot1_is_checked", 0);
        shadowOf(phone).setSimState(0, TelephonyManager.SIM_STATE_READY);
        start(request(26));
        assertEquals("slot 2 switched off", 0, Settings.System.getInt(resolver, "prefer network", -1));
    }

    @Test
    public void dataPathWriteMakesItsSlotThePreferredDataSlot() {
        TelephonyManager phone = app.getSystemService(TelephonyManager.class);
        shadowOf(phone).setActiveModemCount(2);
        shadowOf(phone).setPhoneCount(2);
        // Both slots are ready, and the boot leaves "prefer network" at 0.
        shadowOf(phone).setSimState(0, TelephonyManager.SIM_STATE_READY);
        shadowOf(phone).setSimState(1, TelephonyManager.SIM_STATE_READY);
        start(request(2).putExtra("brief", Intent.ACTION_BOOT_COMPLETED));
        assertEquals(0, Settings.System.getInt(resolver, "prefer network", -1));
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        // Writing 1 to dataPath as the system uid makes slot 1 the preferred slot and moves
        // "prefer network" to 1.
        update("dataPath", "1");
        ShadowBinder.reset();
        runEvents();
        assertEquals(Integer.valueOf(1), MobileDataUtils.getPreferredSlot(app, 0));
        assertEquals("data moves there", 1, Settings.System.getInt(resolver, "prefer network", -1));
    }

    @Test
    public void roamingNumericWriteStoresThePerTripSettingOnlyWithGlobalRoamingOptions() throws Exception {
        Settings.Global.putInt(resolver, Settings.Global.DATA_ROAMING, 1);
        start(request(2).putExtra("brief", Intent.ACTION_BOOT_COMPLETED));
        // This write runs as the default caller; without the global-roaming option, the stored
        // value stays "1" after "2" is written.
        update("roamingSettingNumeric", "2");
        runEvents();
        assertEquals("bypassed", "1", roamingNumeric());
        // Once the option is configured, the same write stores "2"; the next start builds a new
        // service, which reads the new file.
        configure("phone.featureGlobalRoamingOptions=true");
        update("roamingSettingNumeric", "2");
        runEvents();
        assertEquals("2", roamingNumeric());
    }

    private String roamingNumeric() {
        Cursor value = resolver.query(Uri.parse(GATE + "roamingSettingNumeric"), null, null, null, null);
        assertTrue(value.moveToFirst());
        // Returns column 0 of the first row, and fails if the table has no row.
        return value.getString(0);
    }

    @Test
    public void roamingWarningAnswerAppliesTheChangeOnlyWhenAccepted() {
        Settings.Global.putInt(resolver, Settings.Global.DATA_ROAMING, 0);
        // An answer bundle for an event 23 start: result false and internationalRoaming true, with
        // roaming off beforehand.
        android.os.Bundle declined = new android.os.Bundle();
        declined.putBoolean("result", false);
        declined.putBoolean("internationalRoaming", true);
        start(request(23).putExtra("detail", declined));
        assertEquals(Boolean.FALSE, MobileDataUtils.getDataRoaming(app, null));

        // A copy of the declined bundle with only result changed to true, so the accepted case
        // differs from the declined one by that flag alone.
        android.os.Bundle accepted = new android.os.Bundle(declined);
        accepted.putBoolean("result", true);
        start(request(23).putExtra("detail", accepted));
        assertEquals(Boolean.TRUE, MobileDataUtils.getDataRoaming(app, null));
    }

    @Test
    public void eriAreaChangeOpensTheAreaWarningWhileDataIsOnAndRoamingOff() throws Exception {
        // Global-roaming options on, roaming off and mobile data on; setMobileData is expected to
        // return null here.
        configure("phone.featureGlobalRoamingOptions=true");
        Settings.Global.putInt(resolver, Settings.Global.DATA_ROAMING, 0);
        assertNull(MobileDataUtils.setMobileData(app, true));
        start(request(2).putExtra("brief", Intent.ACTION_BOOT_COMPLETED));
        dialogs();
        // The first event 35 start with eri_id 0 opens the area warning; the second, with the same
        // id, opens no activity.
        start(request(35).putExtra("detail", eri(0)));
        assertTrue(dialogs().contains(RoamingAreaChangeWarningDialogVzw.class.getName()));
        start(request(35).putExtra("detail", eri(0)));
        assertTrue("no area change, no dialog", dialogs().isEmpty());
    }

    @Test
    public void blockedDataAfterWifiLossAsksTheUser() throws Exception {
        configure("Android_Networking.notifyWifiDisconnect=true");
        start(request(2).putExtra("brief", Intent.ACTION_BOOT_COMPLETED));
        ContentValues block = new ContentValues();
        block.put("data", "1");
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        // Writing "1" to the BLOCK_DATA_UNTIL_USER_CONFIRM status as the system uid changes
        // exactly one row; delivering the start it queued opens BlockDataConfirmUi.
        assertEquals(1, resolver.update(Uri.parse(GATE + "status/BLOCK_DATA_UNTIL_USER_CONFIRM"), block, null, null));
        ShadowBinder.reset();
        runEvents();
        assertTrue(dialogs().contains(BlockDataConfirmUi.class.getName()));
    }

    private static android.os.Bundle eri(int id) {
        // The detail bundle carries only eri_id.
        android.os.Bundle detail = new android.os.Bundle();
        detail.putInt("eri_id", id);
        return detail;
    }

    /** The activities started since the last call. */
    private List<String> dialogs() {
        List<String> out = new ArrayList<>();
        // Takes the activities off the shadow's queue, so each call returns only those started
        // since the previous call.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            out.add(intent.getComponent().getClassName());
        }
        return out;
    }

    private void update(String table, String value) {
        // Writes a single value column and asserts that exactly one row changed.
        ContentValues values = new ContentValues();
        values.put("value", value);
        assertEquals(1, resolver.update(Uri.parse(GATE + table), values, null, null));
    }
}
