package com.htc.telecomm.pco2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentValues;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.SubscriptionManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;


import com.htc.apputil2.ApiCall;
import com.htc.apputil2.DbTable;
import com.htc.apputil2.ProviderSession;
import com.htc.apputil2.cmd.DelegatingRequest;
import com.htc.apputil2.cmd.StatusDump;
import com.htc.ex.TelecommService;
import com.htc.mobiledata.MobileDataService;
import com.htc.mobiledata.MobileDataUtils;
import com.htc.mobiledata.TestHost;
import com.htc.mobiledata.R;
import com.htc.telecomm.HtcDefinition;
import com.htc.telecomm.parcel.RoamingSignaling;
import com.htc.telecomm.parcel.TextOnlyParcel;
import com.htc.telecomm.parcel.UserInputParcel;
import com.htc.telecomm.registrant.RegistrantTest;

import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowSystemProperties;

/** The PCO service side in TelecommService, with the carrier's EAS server played by EasStandIn. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PcoServiceTest.HostResolvedNetwork.class)
public class PcoServiceTest {
    static final String DEVICE = "990000862471854";
    final Context context = RuntimeEnvironment.getApplication();
    EasStandIn eas;

    @Before
    public void setUp() throws Exception {
        eas = new EasStandIn("pco-user", "pco-secret");
        EasStandIn.Order order = new EasStandIn.Order();
        order.mdn = "5551234567";
        order.answer = "3333";
        eas.orders.put(DEVICE, order);
        File config = File.createTempFile("htc-config", ".properties");
        config.deleteOnExit();
        try (FileWriter w = new FileWriter(config)) {
            w.write("Android_Telephony.support_pco=true\nAndroid_Telephony.eas_url=" + eas.url()
                    + "\nAndroid_Telephony.eas_user=pco-user\nAndroid_Telephony.eas_password=pco-secret\n");
        }
        System.setProperty("htc.config.file", config.getPath());
        shadowOf(context.getSystemService(TelephonyManager.class)).setDeviceId(DEVICE);
    }

    @After
    public void tearDown() {
        try {
            eas.stop();
        } catch (RuntimeException e) {
        }
        System.clearProperty("htc.config.file");
    }

    public static void runUntil(BooleanSupplier done) throws InterruptedException {
        runUntil(done, 10000);
    }

    /** Runs the main looper until done, the host clock moving on 10 ms a step, at most ms in all. */
    public static void runUntil(BooleanSupplier done, long ms) throws InterruptedException {
        for (long t = 0; t < ms && !done.getAsBoolean(); t += 10) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    ServiceController<TelecommService> request(Class... classes) {
        String[] names = new String[classes.length];
        for (int i = 0; i < classes.length; i++)
            names[i] = classes[i].getName();
        Intent intent = new Intent("com.htc.telecomm.intent.REQUEST").setClass(context, TelecommService.class)
                .putExtra("RequestClass", names);
        return Robolectric.buildService(TelecommService.class, intent).create().startCommand(0, 1);
    }

    /** Starts TelecommService with a request's parcel that no part of the app sends here (the phone's answer). */
    ServiceController<TelecommService> send(ApiCall call) {
        Intent intent = new Intent("com.htc.telecomm.intent.REQUEST").setClass(context, TelecommService.class)
                .putExtra("RequestParcel", call.toParcelable());
        return Robolectric.buildService(TelecommService.class, intent).create().startCommand(0, 1);
    }

    String status(HtcDefinition.PROVIDER_FIELD_STATUS field) {
        StatusDump dump = new DelegatingRequest(new ProviderSession(context, "com.htc.telecomm", Boolean.FALSE),
                new DbTable(StatusDump.class, "test")).readStatus(field, null, null);
        return dump == null ? null : dump.data;
    }

    /** A status value as the app stores it (the boot stage, the radio control, the refresh count). */
    void store(HtcDefinition.PROVIDER_FIELD_STATUS field, String value) {
        ContentValues v = new ContentValues();
        v.put("data", value);
        context.getContentResolver().insert(Uri.parse("content://com.htc.telecomm/status/" + field.name()), v);
    }

    String column(String table, String name) {
        try (Cursor c = context.getContentResolver().query(Uri.parse("content://com.htc.telecomm/" + table), null, null, null, null)) {
            return (c != null && c.moveToFirst()) ? c.getString(c.getColumnIndex(name)) : null;
        }
    }

    @Test
    public void bootInitStoresTheBootStageAndArmsTheSetupTimer() throws Exception {
        request();
        runUntil(() -> status(HtcDefinition.PROVIDER_FIELD_STATUS.BOOTUP) != null);
        int stage = Integer.parseInt(status(HtcDefinition.PROVIDER_FIELD_STATUS.BOOTUP));
        assertTrue("stage " + stage, stage >= 20 && stage <= 70);
        // setup is not finished on a fresh device, so the 30 s timer runs
        assertNotNull(shadowOf(context.getSystemService(AlarmManager.class)).getNextScheduledAlarm());
    }

    /** One SIM in slot 0, ready, on a CDMA phone whose telephony reports the given IMSI. */
    private void sim(String imsi) {
        TelephonyManager tm = context.getSystemService(TelephonyManager.class);
        shadowOf(tm).setSubscriberId(imsi);
        shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        shadowOf(tm).setSimState(0, TelephonyManager.SIM_STATE_READY);
        shadowOf(context.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).buildSubscriptionInfo());
    }

    /** The modem's PCO code, which the phone hands on through the messenger. */
    public static ServiceController<TelecommService> pco(int code) throws Exception {
        byte[] pco = new byte[260];
        pco[4] = (byte) code;
        Bundle radio = new Bundle();
        radio.putByteArray("ByteArray", pco);
        return RegistrantTest.phoneSends("registerForPCONotify", radio);
    }

    @Test
    public void aSimOfThePcoNetworkGetsTheLookupThatWaitedForItsLoad() throws Exception {
        sim("311480123456789");
        // PCO5: POA goes idle and asks for the order lookup
        ServiceController<TelecommService> service = pco(5);
        // parked until the SIM loads, then sent on the mobile network: idle -> checking -> waiting on the server's order
        mobileNetworkComesUp(service);
        runUntil(() -> "waiting".equals(column("pcopoa", "state")));
        assertEquals("waiting", column("pcopoa", "state"));
        assertEquals(null, status(HtcDefinition.PROVIDER_FIELD_STATUS.PCO_LOOKUP_ORDER));
    }

    @Test
    public void aSimOfAnotherNetworkHoldsTheLookupBack() throws Exception {
        sim("310260123456789");
        pco(5);
        runUntil(() -> "PCO5".equals(status(HtcDefinition.PROVIDER_FIELD_STATUS.PCO_LOOKUP_ORDER)));
        assertEquals("PCO5", status(HtcDefinition.PROVIDER_FIELD_STATUS.PCO_LOOKUP_ORDER));
        assertNotEquals("waiting", column("pcopoa", "state"));
    }

    /** The first start after the boot, which cleans up the POA state, run to its end. */
    void boot() throws Exception {
        TelecommService booted = Robolectric.buildService(TelecommService.class).create().startCommand(0, 1).get();
        runUntil(() -> shadowOf(booted).isStoppedBySelf());
    }

    /** A SIM state broadcast: the TelecommService start it leads to. */
    private Intent simStateChanged(String state) {
        return broadcast(new Intent("android.intent.action.SIM_STATE_CHANGED").putExtra("ss", state));
    }

    /** A broadcast as the system sends it: the TelecommService start it leads to. */
    public static Intent broadcast(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        Intent start;
        do {
            start = shadowOf(app).getNextStartedService();
        } while (start != null && !TelecommService.class.getName().equals(start.getComponent().getClassName()));
        assertNotNull(intent.getAction(), start);
        return start;
    }

    /** A broadcast, run by the TelecommService it starts until that has stopped itself. */
    void handled(Intent intent) throws Exception {
        TelecommService s = Robolectric.buildService(TelecommService.class, broadcast(intent)).create().startCommand(0, 1).get();
        runUntil(() -> shadowOf(s).isStoppedBySelf());
    }

    @Test
    public void anotherSimWhileTheRadioIsForcedOffHasTheGutiDeletedOnceReadyAndTheRadioReinitialised() throws Exception {
        // after the boot's cleanup: PCO5, the sign-in locked, and the radio last forced off
        boot();
        ContentValues pco = new ContentValues();
        pco.put("pco", "PCO5");
        pco.put("priority", 1L);
        context.getContentResolver().insert(Uri.parse("content://com.htc.telecomm/pco"), pco);
        ownPoa("SSN", "locked");
        store(HtcDefinition.PROVIDER_FIELD_STATUS.PCO_RADIO_CONTROL, "0");
        // another SIM loads, not yet ready when read: the GUTI delete waits
        sim("311480123456789");
        shadowOf(context.getSystemService(TelephonyManager.class)).setSimState(0, TelephonyManager.SIM_STATE_NOT_READY);
        ShadowSystemProperties.override("gsm.sim.change", "true");
        ServiceController<TelecommService> c = Robolectric.buildService(TelecommService.class, simStateChanged("LOADED")).create().startCommand(0, 1);
        BooleanSupplier deleted = () -> new ArrayList<>(shadowOf((Application) context).getBroadcastIntents()).stream()
                .anyMatch(i -> "com.android.phone".equals(i.getPackage()) && "deleteGuti".equals(i.getStringExtra("temporary")));
        runUntil(() -> false, 2000);
        assertFalse(deleted.getAsBoolean());
        // the SIM's next states: PcoSimService asks for it at their time, the next one reloads it;
        // ready, so the GUTI is deleted and the radio re-initialised
        shadowOf(context.getSystemService(TelephonyManager.class)).setSimState(0, TelephonyManager.SIM_STATE_READY);
        c.withIntent(simStateChanged("READY")).startCommand(0, 2);
        runUntil(() -> false, 500);
        c.withIntent(simStateChanged("LOADED")).startCommand(0, 3);
        runUntil(() -> deleted.getAsBoolean() && status(HtcDefinition.PROVIDER_FIELD_STATUS.PCO_RADIO_CONTROL) == null);
        assertTrue(deleted.getAsBoolean());
        assertEquals(null, status(HtcDefinition.PROVIDER_FIELD_STATUS.PCO_RADIO_CONTROL));
    }

    @Test
    public void aPcoChangeReachesTheMobileDataServiceWhichTurnsDataOff() throws Exception {
        // a postpaid plan (the model is no PP one); the mobile-data side has booted with data on
        context.getSystemService(TelephonyManager.class).setDataEnabled(true);
        TestHost.start(TestHost.request(2).putExtra("brief", Intent.ACTION_BOOT_COMPLETED));
        TestHost.runEvents();
        // the radio's PCO3
        pco(3);
        // the insert on the mobile-data provider's action URI starts MobileDataService with its PCO event
        BooleanSupplier relayed = () -> new ArrayList<>(shadowOf((Application) context).getAllStartedServices()).stream()
                .anyMatch(i -> i.getIntExtra("event", 0) == 45 && MobileDataService.class.getName().equals(i.getComponent().getClassName()));
        runUntil(relayed);
        assertTrue(relayed.getAsBoolean());
        assertEquals("PCO3", column("pco", "pco"));
        for (Intent i; (i = shadowOf((Application) context).getNextStartedService()) != null; )
            if (MobileDataService.class.getName().equals(i.getComponent().getClassName()))
                TestHost.start(i);
        assertEquals(Boolean.FALSE, MobileDataUtils.getMobileData(context));
    }

    /** What the setup wizard (another uid) writes to pcopoa, which takes it or not by the current state. */
    void wizard(String subState, String detail) {
        ContentValues v = new ContentValues();
        v.put("uid", 10099L);
        v.put("state", "POA");
        v.put("subState", subState);
        v.put("detail", detail);
        context.getContentResolver().insert(Uri.parse("content://com.htc.telecomm/pcopoa"), v);
    }

    /** A pcopoa row of the app's own, stamped now, which it takes whatever the current state. */
    void ownPoa(String subState, String detail) {
        ContentValues v = new ContentValues();
        v.put("state", "POA");
        v.put("subState", subState);
        v.put("detail", detail);
        v.put("time", System.currentTimeMillis());
        context.getContentResolver().insert(Uri.parse("content://com.htc.telecomm/pcopoa"), v);
    }

    /** The wizard answers the prompt, pcopoa moves to checking, the phone hands the answer on; waits for the server's verdict on the mobile network. */
    void answer(String subState, String text) throws Exception {
        wizard(subState, "UI");
        UserInputParcel input = new UserInputParcel("t");
        input.extras = new Bundle();
        input.extras.putStringArray(UserInputParcel.class.getName(), new String[] { "POA", subState, text });
        mobileNetworkComesUp(send(input));
        runUntil(() -> !"checking".equals(column("pcopoa", "detail")));
    }

    @Test
    public void nineWrongAnswersLockTheSignIn() throws Exception {
        mobileNetworkComesUp(request(TextOnlyParcel.class));
        runUntil(() -> "waiting".equals(column("pcopoa", "state")));
        for (int i = 1; i < 9; i++) {
            answer("SSN", "0000");
            assertEquals("try " + i, "retry-UI", column("pcopoa", "detail"));
        }
        answer("SSN", "0000");
        assertEquals("locked", column("pcopoa", "detail"));
    }

    @Test
    public void rightAnswerLeadsToAnActivationThatReleasesTheOrderAndArmsTheFiveMinuteTimer() throws Exception {
        mobileNetworkComesUp(request(TextOnlyParcel.class));
        runUntil(() -> "waiting".equals(column("pcopoa", "state")));
        // the server validates the answer: back to the order's own screen
        answer("SSN", "3333");
        assertEquals("new", column("pcopoa", "subState"));
        assertEquals("UI", column("pcopoa", "detail"));
        wizard("new", "requesting");
        // the phone starts the user activation the wizard asked for
        mobileNetworkComesUp(request(RoamingSignaling.class));
        runUntil(() -> "rebooting".equals(column("pcopoa", "detail")));
        assertEquals("rebooting", column("pcopoa", "detail"));
        assertTrue(eas.orders.get(DEVICE).released);
        boolean armed = false;
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms())
            armed |= PcoRequest.class.getName().equals(shadowOf(a.operation).getSavedIntent().getStringArrayExtra("RequestClass")[0]);
        assertTrue(armed);
        // the radio goes off for the reboot: activating
        RegistrantTest.phoneSends("registerForOffOrNotAvailable", new Bundle());
        runUntil(() -> "activating".equals(column("pcopoa", "detail")));
        assertEquals("activating", column("pcopoa", "detail"));
        // the release stored a refresh count of 0; a SIM refresh while activating counts one
        RegistrantTest.phoneSends("registerForIccRefresh", new Bundle());
        runUntil(() -> "1".equals(status(HtcDefinition.PROVIDER_FIELD_STATUS.PCO_SIM_REFRESH_COUNT)));
        assertEquals("1", status(HtcDefinition.PROVIDER_FIELD_STATUS.PCO_SIM_REFRESH_COUNT));
    }

    @Test
    public void takingUpTheFailureNotificationBringsTheFailedActivationBackToItsScreen() throws Exception {
        boot();
        ownPoa("new", "fail-activating");
        // the failure notification's request
        request(ProvisionCommand.class);
        runUntil(() -> "UI".equals(column("pcopoa", "detail")));
        assertEquals("UI", column("pcopoa", "detail"));
    }

    @Test
    public void anActivationThatSucceedsResyncsThePcoWithThePoaServer() throws Exception {
        boot();
        ContentValues server = new ContentValues();
        server.put("data", eas.url());
        context.getContentResolver().insert(Uri.parse("content://com.htc.telecomm.global/status/PCO0_POA_EAS_SERVER"), server);
        ownPoa("new", "activating");
        // the modem's PCO2 while activating: success, and the PCO goes back to PCO0; that PCO0 may
        // already have moved the POA on from success when the test looks again
        pco(2);
        boolean[] succeeded = new boolean[1];
        runUntil(() -> (succeeded[0] |= "success".equals(column("pcopoa", "detail"))) && "PCO0".equals(column("pco", "pco")));
        assertTrue(succeeded[0]);
        assertEquals("PCO0", column("pco", "pco"));
    }

    @Test
    public void waitingForActivationAfterSetupPostsTheReadyNotification() throws Exception {
        // setup is done, so the setup timer's tick ends OOBE; the order lookup moves POA to waiting
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 1);
        mobileNetworkComesUp(request(TextOnlyParcel.class, NamedAlarm.class));
        ShadowNotificationManager manager = shadowOf(context.getSystemService(NotificationManager.class));
        runUntil(() -> manager.size() > 0 && "4096".equals(status(HtcDefinition.PROVIDER_FIELD_STATUS.PCO_DISPLAY_STATUS)));
        assertEquals(context.getString(R.string.pco_notification_ready_to_activate),
                String.valueOf(manager.getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("4096", status(HtcDefinition.PROVIDER_FIELD_STATUS.PCO_DISPLAY_STATUS));
    }

    @Test
    public void pco5WithPoaIdleTurnsTheRadioOn() throws Exception {
        // POA goes idle, so the radio is forced on and recorded
        pco(5);
        BooleanSupplier radioOn = () -> new ArrayList<>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()).stream()
                .anyMatch(i -> "com.android.phone".equals(i.getPackage()) && "pcoOnRadio".equals(i.getStringExtra("temporary")));
        runUntil(() -> radioOn.getAsBoolean() && "1".equals(status(HtcDefinition.PROVIDER_FIELD_STATUS.PCO_RADIO_CONTROL)));
        assertEquals("1", status(HtcDefinition.PROVIDER_FIELD_STATUS.PCO_RADIO_CONTROL));
        assertTrue(radioOn.getAsBoolean());
    }

    /** The last value the app wrote to the mobile-data provider's pcoMobileData row, as its setting request log keeps it. */
    String pcoMobileData() {
        String value = null;
        try (Cursor c = context.getContentResolver().query(Uri.parse("content://com.htc.mobiledata/settingRequests"), null, null, null, null)) {
            while (c != null && c.moveToNext())
                if ("pcoMobileData".equals(c.getString(c.getColumnIndex("category"))))
                    value = c.getString(c.getColumnIndex("value"));
        }
        return value;
    }

    /** The system: the host clock moves on by ms, and the app's alarm that posts the request class goes off for the running service. */
    static void alarm(ServiceController<TelecommService> service, long ms, Class request) throws Exception {
        ShadowAlarmManager alarms = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
        Predicate<ShadowAlarmManager.ScheduledAlarm> posts = a -> request.getName().equals(shadowOf(a.operation).getSavedIntent().getStringArrayExtra("RequestClass")[0]);
        runUntil(() -> alarms.getScheduledAlarms().stream().anyMatch(posts));
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
        ShadowAlarmManager.ScheduledAlarm due = alarms.getScheduledAlarms().stream().filter(posts).findFirst().get();
        alarms.fireAlarm(due);
        service.withIntent(shadowOf(due.operation).getSavedIntent()).startCommand(0, 2);
    }

    /** The network requests the system has already answered: a call's request may still stand while the next call asks anew. */
    static final Set<ConnectivityManager.NetworkCallback> answered = new HashSet<>();

    /** The system brings up the mobile network the app asked for, with a DNS server; the app's 2 s wait for its address runs out. */
    static Network mobileNetworkComesUp(ServiceController<TelecommService> service) throws Exception {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        Supplier<Optional<ConnectivityManager.NetworkCallback>> asked = () -> shadowOf(cm).getNetworkCallbacks().stream().filter(c -> !answered.contains(c)).findFirst();
        runUntil(() -> asked.get().isPresent());
        ConnectivityManager.NetworkCallback callback = asked.get().get();
        answered.add(callback);
        Network mobile = ShadowNetwork.newInstance(7);
        LinkProperties link = new LinkProperties();
        link.setDnsServers(Collections.singletonList(InetAddress.getLoopbackAddress()));
        shadowOf(cm).setLinkProperties(mobile, link);
        callback.onAvailable(mobile);
        alarm(service, 2000, ScanEvent.class);
        return mobile;
    }

    /** A network's resolver: the device's per-network one (InetAddress.getAllByNameOnNet) is not in the host JVM, so the host's resolves. */
    @Implements(Network.class)
    public static class HostResolvedNetwork extends ShadowNetwork {
        @Implementation
        protected InetAddress[] getAllByName(String host) throws UnknownHostException {
            return InetAddress.getAllByName(host);
        }
    }

    @Test
    public void aPcoLookupRunsItsEasCallOnTheMobileNetworkItAskedFor() throws Exception {
        // the lookup asks for the mobile network: pcoMobileData 1, the radio forced on
        ServiceController<TelecommService> service = request(TextOnlyParcel.class);
        runUntil(() -> "1".equals(pcoMobileData()) && "1".equals(status(HtcDefinition.PROVIDER_FIELD_STATUS.PCO_RADIO_CONTROL)));
        assertEquals("1", pcoMobileData());
        assertEquals("1", status(HtcDefinition.PROVIDER_FIELD_STATUS.PCO_RADIO_CONTROL));
        // on that network the EAS stand-in answers the lookup (waiting), then the network is released
        Network mobile = mobileNetworkComesUp(service);
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        runUntil(() -> "waiting".equals(column("pcopoa", "state")) && "0".equals(pcoMobileData()) && shadowOf(cm).getNetworkCallbacks().isEmpty());
        assertEquals("waiting", column("pcopoa", "state"));
        assertTrue(shadowOf(mobile).boundSocketCount() > 0);
        assertEquals("0", pcoMobileData());
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void aMobileNetworkThatNeverComesUpFailsTheLookupAtTheTimeoutAndIsReleased() throws Exception {
        ServiceController<TelecommService> service = request(TextOnlyParcel.class);
        runUntil(() -> "1".equals(pcoMobileData()));
        // no network within the 60 s: the lookup could not be sent (POA timeout), the network request is released
        alarm(service, 60000, RetryEvent.class);
        runUntil(() -> "timeout".equals(column("pcopoa", "subState")) && "0".equals(pcoMobileData()));
        assertEquals("timeout", column("pcopoa", "subState"));
        assertEquals("0", pcoMobileData());
        assertTrue(shadowOf(context.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void aPoaServerThePhoneStoresIsAnnouncedActiveToThePhone() throws Exception {
        // the phone writes the server; the provider starts TelecommService with its update request
        ContentValues v = new ContentValues();
        v.put("data", eas.url());
        context.getContentResolver().insert(Uri.parse("content://com.htc.telecomm.global/status/PCO0_POA_EAS_SERVER"), v);
        Robolectric.buildService(TelecommService.class, shadowOf((Application) context).getNextStartedService()).create().startCommand(0, 1);
        BooleanSupplier announced = () -> new ArrayList<>(shadowOf((Application) context).getBroadcastIntents()).stream()
                .anyMatch(i -> "poaServerActive".equals(i.getStringExtra("temporary")) && i.getBooleanExtra("poaServerActive", false));
        runUntil(announced);
        assertTrue(announced.getAsBoolean());
    }

    @Test
    public void otaQuotaDuringAPoaActivationIsStoredAndTheOtaDisplayDenied() throws Exception {
        // after the boot's cleanup the wizard's activation is under way (own row); then the radio's OTA quota comes
        boot();
        ownPoa("new", "requesting");
        Bundle quota = new Bundle();
        quota.putIntArray("IntArray", new int[] { 8 });
        RegistrantTest.phoneSends("registerForCdmaOtaProvision", quota);
        BooleanSupplier denied = () -> new ArrayList<>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()).stream()
                .anyMatch(i -> "allowOtaDisplay".equals(i.getStringExtra("temporary")) && !i.getBooleanExtra("allowOtaDisplay", true));
        runUntil(() -> denied.getAsBoolean() && "8".equals(column("ota", "ind")));
        assertTrue(denied.getAsBoolean());
        assertEquals("8", column("ota", "ind"));
    }

    @Test
    public void theUiTakesTheStoredBootStageAndNotifiesAnOrdersSignInOnlyPastTheSetup() throws Exception {
        // after the boot an order's sign-in waits on its screen; the stored stage is the setup's (OOBE)
        ShadowNotificationManager manager = shadowOf(context.getSystemService(NotificationManager.class));
        boot();
        ownPoa("new", "UI");
        store(HtcDefinition.PROVIDER_FIELD_STATUS.BOOTUP, "20");
        TelecommService oobe = request().get();
        runUntil(() -> shadowOf(oobe).isStoppedBySelf());
        assertEquals(0, manager.size());
        // past the setup, the next start's UI posts the ready notification
        store(HtcDefinition.PROVIDER_FIELD_STATUS.BOOTUP, "40");
        request();
        runUntil(() -> manager.size() > 0);
        assertEquals(context.getString(R.string.pco_notification_ready_to_activate),
                String.valueOf(manager.getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TITLE)));
    }

    @Test
    public void aForegroundOrderFoundDuringTheSetupResumesAsTheOobeSignIn() throws Exception {
        // after the boot, the stored stage is the setup's (OOBE); the server's order: waiting, then the sign-in's own screen
        boot();
        store(HtcDefinition.PROVIDER_FIELD_STATUS.BOOTUP, "20");
        mobileNetworkComesUp(request(TextOnlyParcel.class));
        runUntil(() -> "UI".equals(column("pcopoa", "detail")));
        assertEquals("POA", column("pcopoa", "state"));
        assertEquals("UI", column("pcopoa", "detail"));
    }

    @Test
    public void aPcoStateChangeIsStoredUnlessARecordAboveItIs() throws Exception {
        handled(new Intent("com.htc.intent.action.PCO_STATE_CHANGED").putExtra("pco_value", 3));
        assertEquals("PCO3", column("pco", "pco"));
        // the radio's PCO5 is stored above it: the next change is ignored
        pco(5);
        runUntil(() -> "PCO5".equals(column("pco", "pco")));
        handled(new Intent("com.htc.intent.action.PCO_STATE_CHANGED").putExtra("pco_value", 3));
        assertEquals("PCO5", column("pco", "pco"));
    }

    @Test
    public void fakeSimProvisioningEndsAnActivationAfterTheSimRefreshes() throws Exception {
        // after the boot's cleanup the activation runs and the SIM has refreshed four times
        ShadowSystemProperties.override("persist.mdfake.telecomm", "1");
        boot();
        ownPoa("new", "activating");
        store(HtcDefinition.PROVIDER_FIELD_STATUS.PCO_SIM_REFRESH_COUNT, "4");
        handled(new Intent("com.htc.telecomm.FAKE_EXTRA_SIM_PROVISIONED"));
        assertEquals("success", column("pcopoa", "detail"));
        // outside an activation it changes nothing
        handled(new Intent("com.htc.telecomm.FAKE_EXTRA_SIM_UNPROVISIONED"));
        assertEquals("success", column("pcopoa", "detail"));
        ownPoa("new", "activating");
        handled(new Intent("com.htc.telecomm.FAKE_EXTRA_SIM_UNPROVISIONED"));
        assertEquals("fail-activating", column("pcopoa", "detail"));
    }
}
