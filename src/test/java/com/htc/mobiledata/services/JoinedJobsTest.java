/*
 * Jobs on the mobile-data side that finish only when another part of the app answers, with the
 * test acting as that other part. The service's outputs are started services, started activities,
 * scheduled alarms and broadcasts to the phone side. The test answers through package and uid
 * setup, telephony notices inserted into the providers, alarms it fires itself, and answers it
 * inserts on the phone side's behalf. Setup registers both providers before each test, and
 * teardown resets the caller uid and the configuration path. The CPA tests share cpaApnSet, which
 * configures the SIM, the home APN and the mode change before the step each test looks at.
 */
package com.htc.mobiledata.services;

import static com.htc.mobiledata.TestHost.runEvents;
import static com.htc.mobiledata.TestHost.request;
import static com.htc.mobiledata.TestHost.configure;
import static com.htc.mobiledata.TestHost.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.telephony.ServiceState;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.htc.ex.TelecommService;
import com.htc.ex.ui.DataPostpaidPcoOffDialog;

import com.htc.mobiledata.MobileDataGlobalProvider;
import com.htc.mobiledata.MobileDataProvider;
import com.htc.mobiledata.MobileDataUtils;
import com.htc.mobiledata.R;
import com.htc.omacp.CarriersProvider;
import com.htc.omacp.IccCardShadow;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

/** Jobs of the mobile-data side that wait on an answer from another part of the app. */
@RunWith(RobolectricTestRunner.class)
public class JoinedJobsTest {
    /**
     * MobileDataProvider's authority prefix; update() and the intent/<action> inserts use it.
     */
    private static final String GATE = "content://com.htc.mobiledata/";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    @Before
    public void setUp() {
        // Sends the app's log to standard output alongside the test output.
        ShadowLog.stream = System.out;
        // Both providers are registered before any test touches the resolver.
        Robolectric.setupContentProvider(MobileDataGlobalProvider.class, "com.htc.mobiledata.global");
        Robolectric.setupContentProvider(MobileDataProvider.class, "com.htc.mobiledata");
    }

    @After
    public void tearDown() {
        // Clears the caller uid and the configuration path, so neither carries over into the next
        // test.
        ShadowBinder.reset();
        System.clearProperty("htc.config.file");
    }

    @Test
    public void appTurningDataOnPassesTheWhitelistAndTheServiceStateAnswerTurnsItOn() throws Exception {
        // The turn-on behavior and an in-service state are both set before the boot start, so that
        // start already has them.
        configure("HtcMobileData.MobileDataTurnOnBehavior=1");
        ServiceState home = new ServiceState();
        home.setState(ServiceState.STATE_IN_SERVICE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setServiceState(home);
        start(request(2).putExtra("brief", Intent.ACTION_BOOT_COMPLETED));
        // Installs a package and maps uid 10077 to it, so the update below comes from an app other
        // than this one.
        int uid = install("com.example.other", 10077);
        ShadowBinder.setCallingUid(uid);
        update("dataSetting", "1");
        ShadowBinder.reset();
        runEvents();
        // The device holds no whitelist file: the loaded list is empty, which lets every app through.
        assertNull("no blocked-app dialog", shadowOf(app).getNextStartedActivity());
        // The in-service state lets the turn-on through: data is on.
        assertEquals(Boolean.TRUE, MobileDataUtils.getMobileData(app));
    }

    @Test
    public void pcoChangeFromTheTelephonySideTurnsDataOff() throws Exception {
        pco3();
        // The PCO3 notice alone turns data off.
        assertEquals(Boolean.FALSE, MobileDataUtils.getMobileData(app));
    }

    /** With PCO on, the telephony side stores PCO3 and announces it to the mobile-data side. */
    private void pco3() throws Exception {
        // PCO support has to be configured before the boot start below.
        configure("Android_Telephony.support_pco=true");
        ((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDataEnabled(true);
        start(request(2).putExtra("brief", Intent.ACTION_BOOT_COMPLETED));
        // Delivers any starts the boot queued before the PCO row is written.
        runEvents();
        // The PCO row goes into the telecomm provider's pco table: PCO3 on the internet PDN,
        // priority 1, time 5000.
        ContentValues pco = new ContentValues();
        pco.put("pco", "PCO3");
        pco.put("pdn", "internet");
        pco.put("priority", 1L);
        pco.put("time", 5000L);
        resolver.insert(Uri.parse("content://com.htc.telecomm/pco"), pco);
        // the telephony side's notice, an empty insert on the action
        resolver.insert(Uri.parse(GATE + "intent/com.htc.intent.action.PCO_STATE_CHANGED"), new ContentValues());
        // Delivers the start the PCO_STATE_CHANGED notice queued.
        runEvents();
    }

    @Test
    public void appRefusedDataUnderPco3OpensThePostpaidDataOffDialog() throws Exception {
        // The in-service state is set before pco3(), so the boot inside it runs with that state.
        ServiceState home = new ServiceState();
        home.setState(ServiceState.STATE_IN_SERVICE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setServiceState(home);
        pco3();
        // The other app's data-on write under PCO3 is refused; data stays off, as checked at the
        // end.
        ShadowBinder.setCallingUid(install("com.example.other", 10077));
        update("dataSetting", "1");
        ShadowBinder.reset();
        // the refusal starts TelecommService, whose PCO UI asks the phone to open the dialog
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // TelecommService is built and given one start command here, with no wait for it to
            // stop itself; every other start goes through TestHost.start, which waits.
            if (TelecommService.class.getName().equals(intent.getComponent().getClassName()))
                Robolectric.buildService(TelecommService.class, intent).create().startCommand(0, 1);
            else
                start(intent);
        }
        // Scans a copy of the broadcast list for the first command whose setClassName extra names
        // the dialog class.
        Supplier<Intent> command = () -> new ArrayList<>(shadowOf(app).getBroadcastIntents()).stream().filter(i ->
                DataPostpaidPcoOffDialog.class.getName().equals(i.getStringExtra("setClassName"))).findFirst().orElse(null);
        // Polls at most 500 times, idling the main looper and sleeping 10 ms each time, until the
        // command appears; if it never does, command.get() below returns null.
        for (int i = 0; i < 500 && command.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // the phone starts it with the command's action and extras
        ActivityController<DataPostpaidPcoOffDialog> dialog = Robolectric.buildActivity(DataPostpaidPcoOffDialog.class,
                new Intent(command.get().getStringExtra("setAction")).putExtras(command.get())).setup();
        // Lets the dialog's setup post its dialog before the message is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The latest dialog shows the add-mobile-service message, and data stays off.
        assertEquals(app.getString(R.string.pco_add_mobile_service_message),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals(Boolean.FALSE, MobileDataUtils.getMobileData(app));
        // Destroys the activity, so its dialog does not outlive the test.
        dialog.destroy();
    }

    @Test
    public void homeOnlyDataIsCompensatedWhenTheServiceStateRoams() throws Exception {
        // Home-only data mode; data is enabled, roaming is off and the phone is in service before
        // the boot.
        configure("HtcMobileData.SupportHomeDataSetting=2");
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        tm.setDataEnabled(true);
        Settings.Global.putInt(resolver, Settings.Global.DATA_ROAMING, 0);
        ServiceState state = new ServiceState();
        state.setState(ServiceState.STATE_IN_SERVICE);
        shadowOf(tm).setServiceState(state);
        start(request(2).putExtra("brief", Intent.ACTION_BOOT_COMPLETED));
        runEvents();
        // At home, data is on after the boot.
        assertEquals(Boolean.TRUE, MobileDataUtils.getMobileData(app));
        // A copy of the in-service state with roaming set; an event 9 start with this state turns
        // data off.
        state = new ServiceState(state);
        state.setRoaming(true);
        shadowOf(tm).setServiceState(state);
        start(request(9));
        runEvents();
        assertEquals(Boolean.FALSE, MobileDataUtils.getMobileData(app));
    }

    @Test
    @Config(shadows = IccCardShadow.class)
    public void kddiChangeModeSwitchesTheApnAndTheProviderAnswersItsStatus() throws Exception {
        // After the mode change, CarriersProvider holds a row whose apn is cpa.example.
        CarriersProvider carriers = cpaApnSet();
        Cursor rows = carriers.query(null, null, "apn = ?", new String[] {"cpa.example"}, null);
        assertTrue(rows.moveToFirst());
        // getConnStatus answers with at least one row.
        Cursor status = resolver.query(Uri.parse("content://com.htc.mobiledata.kddi/getConnStatus"), null, null, null, null);
        assertTrue("the caller's connection status is answered", status.moveToFirst());
    }

    /** A KDDI SIM with its home APN; the CPA app asks for its own APN ("NAVI" mode). */
    private CarriersProvider cpaApnSet() throws Exception {
        // Configures the feature and registers CarriersProvider under "telephony", so the carriers
        // inserts below reach it.
        configure("HtcMobileData.SupportCPA=1");
        CarriersProvider carriers = Robolectric.setupContentProvider(CarriersProvider.class, "telephony");
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // A ready SIM with subscriber id, serial and operator, plus one active subscription, id 1
        // in slot 0.
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(tm).setSubscriberId("440500123456789");
        shadowOf(tm).setSimSerialNumber("8981050123456789012");
        shadowOf(tm).setSimOperator("44050");
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).buildSubscriptionInfo());
        // The home APN; its numeric matches the operator set above and is mcc followed by mnc.
        ContentValues apn = new ContentValues();
        apn.put("name", "home");
        apn.put("apn", "home.example");
        apn.put("numeric", "44050");
        apn.put("mcc", "440");
        apn.put("mnc", "50");
        apn.put("type", "default");
        resolver.insert(Uri.parse("content://telephony/carriers"), apn);
        // Boots the service with the SIM and home APN in place, then delivers what the boot
        // queued.
        start(request(2).putExtra("brief", Intent.ACTION_BOOT_COMPLETED));
        runEvents();
        // The changeMode insert asks for mode NAVI with apn cpa.example and its credentials; the
        // start it queued is delivered next.
        ContentValues mode = new ContentValues();
        mode.put("mode", "NAVI");
        mode.put("authType", 1);
        mode.put("apn", "cpa.example");
        mode.put("userId", "user");
        mode.put("password", "secret");
        resolver.insert(Uri.parse("content://com.htc.mobiledata.kddi/changeMode"), mode);
        runEvents();
        return carriers;
    }

    @Test
    @Config(shadows = IccCardShadow.class)
    public void kddiCpaConnectionHeldAt300MovesTo600AfterFourSeconds() throws Exception {
        // a CDMA phone in service: its reports come with the network type, so they count as connected
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The CDMA phone type and the in-service state are set before cpaApnSet, so its boot
        // already sees them.
        shadowOf(tm).setCurrentPhoneType(SubscriptionManager.getDefaultSubscriptionId(), TelephonyManager.PHONE_TYPE_CDMA);
        ServiceState home = new ServiceState();
        home.setState(ServiceState.STATE_IN_SERVICE);
        shadowOf(tm).setServiceState(home);
        cpaApnSet();
        // Sends CONNECTING, then CONNECTED, for the default APN cpa.example through the global
        // provider's intent path, delivering each before sending the next.
        for (String state : new String[] {"CONNECTING", "CONNECTED"}) {
            ContentValues report = new ContentValues();
            report.put("apnType", "default");
            report.put("apn", "cpa.example");
            report.put("state", state);
            resolver.insert(Uri.parse("content://com.htc.mobiledata.global/intent/android.intent.action.ANY_DATA_STATE"), report);
            runEvents();
        }
        // the service stays up for the 4 s timer, the host clock moving on meanwhile
        Intent change = toPhone("sendBroadcast").getParcelableExtra("intent");
        // The last sendBroadcast request to the phone wraps a connectivity-change intent with
        // connStatus 2.
        assertEquals("com.kddi.android.cpa.CONNECTIVITY_CHANGE", change.getAction());
        assertEquals(2, change.getIntExtra("connStatus", 0));
    }

    /** The system fires the CPA alarm (event 38) 15 s on. */
    private void fireCpaCheckAlarm() {
        // Moves the main looper's clock 15 s ahead, then fires only the scheduled alarms whose
        // intent carries event 38; any other alarm is left alone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getIntExtra("event", 0) == 38) {
                shadowOf(alarms).fireAlarm(alarm);
            }
        }
        // Delivers the start the fired alarm queued.
        runEvents();
    }

    @Test
    @Config(shadows = IccCardShadow.class)
    public void kddiFifteenSecondAlarmChecksThatTheCpaAppStillRuns() throws Exception {
        cpaApnSet();
        fireCpaCheckAlarm();
        // The alarm leads to a RunningAppProcessInfo request with REQUEST_ID 38 for the uid that
        // made the changeMode insert, which here is this app's own process.
        Intent check = toPhone("RunningAppProcessInfo");
        assertEquals(38, check.getIntExtra("REQUEST_ID", 0));
        assertEquals("the CPA app", Process.myUid(), check.getIntExtra("uid", 0));
    }

    @Test
    @Config(shadows = IccCardShadow.class)
    public void kddiCpaAppReportedGoneRollsTheApnBack() throws Exception {
        CarriersProvider carriers = cpaApnSet();
        fireCpaCheckAlarm();
        Intent check = toPhone("RunningAppProcessInfo");
        // the phone answers the check (no request time was given): the CPA app's process is gone
        ContentValues answer = new ContentValues();
        answer.put("REQUEST", "RunningAppProcessInfo");
        answer.put("REQUEST_ID", check.getIntExtra("REQUEST_ID", 0));
        answer.put("pkgList", app.getPackageName());
        answer.put("importance", RunningAppProcessInfo.IMPORTANCE_GONE);
        // The answer goes in as a TO_PHONE intent insert, and delivering it restores the
        // home.example row in CarriersProvider.
        resolver.insert(Uri.parse(GATE + "intent/com.htc.mobiledata.action.TO_PHONE"), answer);
        runEvents();
        Cursor rows = carriers.query(null, null, "apn = ?", new String[] {"home.example"}, null);
        assertTrue("the home APN is back", rows.moveToFirst());
    }

    @Test
    public void phonePcoDataOnIsTakenAsOnAndOffAsCancel() throws Exception {
        pco3();
        // As the phone uid, writes 1 and then 0 to pcoMobileData; under PCO3, data turns on after
        // the 1 and off after the 0.
        for (String value : new String[] {"1", "0"}) {
            ContentValues pcoData = new ContentValues();
            pcoData.put("value", value);
            ShadowBinder.setCallingUid(Process.PHONE_UID);
            resolver.insert(Uri.parse(GATE + "pcoMobileData"), pcoData);
            ShadowBinder.reset();
            runEvents();
            assertEquals("under PCO3 the phone's ON turns data on, its cancel off", "1".equals(value), MobileDataUtils.getMobileData(app));
        }
    }

    /** The last request the app sent to the phone under that name. */
    private Intent toPhone(String request) {
        // Keeps the last matching broadcast, not the first, so a repeated request returns its
        // latest copy.
        Intent sent = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (request.equals(intent.getStringExtra("REQUEST"))) {
                sent = intent;
            }
        }
        // Fails with the request name as the message when no broadcast matched.
        assertNotNull(request, sent);
        return sent;
    }

    private int install(String name, int uid) {
        // Installs the package and maps the uid to it, so a lookup of the caller's uid finds this
        // package name.
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.uid = uid;
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).setPackagesForUid(uid, name);
        return uid;
    }

    private void update(String table, String value) {
        // Writes a single value column as the current caller and asserts that exactly one row
        // changed.
        ContentValues values = new ContentValues();
        values.put("value", value);
        assertEquals(1, resolver.update(Uri.parse(GATE + table), values, null, null));
    }
}
