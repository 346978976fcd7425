/*
 * Drives TelecommService under Robolectric with system broadcasts and modem PCO events. A
 * broadcast is sent through PcoServiceTest.broadcast, which yields the REQUEST start intent; the
 * test rebuilds its ApiCall and keeps the intent in lastStart. Each test then builds the service
 * from lastStart and pumps the main looper until the service stops itself or an effect appears.
 * Effects are read back through the service's status provider, outgoing broadcasts, alarms and
 * logs. pco() writes the carrier configuration before the service builds its components, and
 * tearDown clears it together with the calling uid.
 */
package com.htc.ex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.app.AlarmManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.provider.Settings;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.htc.apputil2.ApiCall;
import com.htc.apputil2.DbTable;
import com.htc.apputil2.ProviderSession;
import com.htc.apputil2.cmd.DelegatingRequest;
import com.htc.apputil2.cmd.StatusDump;
import com.htc.telecomm.HtcDefinition.PROVIDER_FIELD_STATUS;
import com.htc.telecomm.parcel.AirplaneModeRecord;
import com.htc.telecomm.parcel.BootCompletedRecord;
import com.htc.telecomm.parcel.ClearDnsCacheRecord;
import com.htc.telecomm.parcel.CloseSystemDialogsRecord;
import com.htc.telecomm.parcel.EcmChangedRequest;
import com.htc.telecomm.parcel.LauncherLoadedParcel;
import com.htc.telecomm.parcel.LockParcel;
import com.htc.telecomm.parcel.SubInfoUpdatedRecord;
import com.htc.telecomm.pco2.PcoServiceTest;
import com.htc.telecomm.pco2.PhoneInit;
import com.htc.telecomm.simcache.SimQueryTask;
import com.htc.telecomm.parcel.PcoStateRecord;

import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowLog;

/** TelecommService, started by its REQUEST and by broadcasts through the app's event receiver. */
@RunWith(RobolectricTestRunner.class)
public class TelecommServiceTest {
    final Application app = RuntimeEnvironment.getApplication();

    /** The carrier configuration a device has, with PCO on or off. */
    static void pco(boolean on) throws Exception {
        File file = File.createTempFile("htc-config", ".properties");
        file.deleteOnExit();
        try (FileWriter out = new FileWriter(file)) {
            out.write("Android_Telephony.support_pco=" + on + "\n");
        }
        System.setProperty("htc.config.file", file.getPath());
    }

    @After
    public void tearDown() {
        // Both resets keep one test's calling uid and configuration out of the next.
        ShadowBinder.reset();
        System.clearProperty("htc.config.file");
    }

    static void runUntil(BooleanSupplier done) throws InterruptedException {
        runUntil(done, 10000);
    }

    /**
     * Idles the main looper every 10 ms until the condition holds or ms milliseconds pass. It
     * returns quietly on a timeout, so each caller asserts the condition afterwards.
     */
    static void runUntil(BooleanSupplier done, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Sends a broadcast as the system would and answers the parcel TelecommService was started with. */
    ApiCall broadcast(Intent intent) {
        Intent start = PcoServiceTest.broadcast(intent);
        assertEquals("com.htc.telecomm.intent.REQUEST", start.getAction());
        lastStart = start;
        return ApiCall.fromParcelable(start.getParcelableExtra("RequestParcel"), null);
    }

    /**
     * Written only by broadcast. The tests build TelecommService from it to deliver the request
     * the broadcast produced.
     */
    Intent lastStart;

    /**
     * Reads one status field for "com.htc.telecomm" through a ProviderSession and a StatusDump
     * table. It returns the dump's data, or null when there is no dump.
     */
    String status(PROVIDER_FIELD_STATUS field) {
        StatusDump dump = new DelegatingRequest(new ProviderSession(app, "com.htc.telecomm", Boolean.FALSE),
                new DbTable(StatusDump.class, "test")).readStatus(field, null, null);
        return dump == null ? null : dump.data;
    }

    @Test
    public void hostsThePcoComponentsOnlyWithTheFeature() throws Exception {
        // Without PCO there are 5 components and with it 26; PhoneInit stays last in both cases.
        pco(false);
        LinkedList off = new TelecommService().createComponents();
        assertEquals(5, off.size());
        assertTrue(off.getLast() instanceof PhoneInit);
        pco(true);
        LinkedList on = new TelecommService().createComponents();
        assertEquals(26, on.size());
        assertTrue(on.stream().anyMatch(c -> c instanceof SimQueryTask));
        assertTrue(on.getLast() instanceof PhoneInit);
    }

    @Test
    public void bootCompletedStartsTheServiceWhichRecordsTheBootAndStops() throws Exception {
        pco(true);
        // ACTION_BOOT_COMPLETED must map to a BootCompletedRecord before the service is built from
        // lastStart.
        assertTrue(broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)) instanceof BootCompletedRecord);
        ServiceController<TelecommService> c = Robolectric.buildService(TelecommService.class, lastStart).create().startCommand(0, 1);
        // Waits for both effects, because the test asserts that the service both recorded the boot
        // and stopped itself.
        runUntil(() -> status(PROVIDER_FIELD_STATUS.BOOTUP) != null && shadowOf(c.get()).isStoppedBySelf());
        assertNotNull(status(PROVIDER_FIELD_STATUS.BOOTUP));
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
    }

    @Test
    public void eventBroadcastsReachTheServiceAsTheirParcels() throws Exception {
        pco(true);
        assertTrue(broadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) instanceof CloseSystemDialogsRecord);
        // QUICKBOOT_POWERON maps to a LockParcel whose locked field is set.
        assertTrue(((LockParcel) broadcast(new Intent("com.htc.intent.action.QUICKBOOT_POWERON"))).locked);
        assertTrue(broadcast(new Intent("com.htc.launcher.intent.LOADING_COMPLETE")) instanceof LauncherLoadedParcel);
        assertTrue(broadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED)) instanceof AirplaneModeRecord);
        // The "pco_value" extra of 5 is expected to come back as the record's count.
        assertEquals(5, ((PcoStateRecord) broadcast(new Intent("com.htc.intent.action.PCO_STATE_CHANGED").putExtra("pco_value", 5))).count);
        // a broadcast addressed to the phone is not taken
        app.sendBroadcast(new Intent("com.htc.intent.action.SERVICE_REQUEST").setPackage("com.android.phone"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void aStartIntentKeepsItsParcelsFieldsOnceMarshalled() throws Exception {
        pco(true);
        broadcast(new Intent("com.htc.intent.action.PCO_STATE_CHANGED").putExtra("pco_value", 5));
        // the system hands the start intent to the service as a parcel
        Parcel parcel = Parcel.obtain();
        lastStart.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent delivered = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // Without this loader, the unmarshalled extras could not resolve the request parcel's
        // class.
        delivered.setExtrasClassLoader(ApiCall.class.getClassLoader());
        // The count of 5 surviving the marshalled intent shows the record's own fields travel
        // inside the extra.
        assertEquals(5, ((PcoStateRecord) ApiCall.fromParcelable(delivered.getParcelableExtra("RequestParcel"), null)).count);
    }

    @Test
    public void providerListsItsReceiversToThePhoneAndRefusesStrangers() throws Exception {
        pco(true);
        ShadowBinder.setCallingUid(1001);
        // The query must succeed for uid 1001 and list more than five rows.
        try (Cursor c = app.getContentResolver().query(Uri.parse("content://com.htc.telecomm/intent"), null, null, null, null)) {
            assertTrue(c.getCount() > 5);
        }
        // Any other uid, 10123 here, is expected to get a SecurityException.
        ShadowBinder.setCallingUid(10123);
        try {
            app.getContentResolver().query(Uri.parse("content://com.htc.telecomm/intent"), null, null, null, null);
            fail("a stranger was answered");
        } catch (SecurityException expected) {
        }
    }

    /** The system's signature check of two uids, which Robolectric answers as a match for any two: here only the phone's uid shares the phone's signature. */
    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    public static class SignatureShadow extends ShadowApplicationPackageManager {
        @Implementation
        protected int checkSignatures(int uid1, int uid2) {
            // Only equal uids match, so a caller whose uid differs from the one checked against it
            // is refused.
            return uid1 == uid2 ? PackageManager.SIGNATURE_MATCH : PackageManager.SIGNATURE_NO_MATCH;
        }
    }

    @Test
    @Config(shadows = SignatureShadow.class)
    public void thePhoneReadsAStatusFieldAndStrangersAreRefused() throws Exception {
        pco(false);
        // The boot stage recorded by this start is compared below with the provider's "data"
        // column for BOOTUP.
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        String stage = stageAfterStart();
        ShadowBinder.setCallingUid(1001);
        try (Cursor c = app.getContentResolver().query(Uri.parse("content://com.htc.telecomm/status/BOOTUP"), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(stage, c.getString(c.getColumnIndexOrThrow("data")));
        }
        ShadowBinder.setCallingUid(10123);
        try {
            app.getContentResolver().query(Uri.parse("content://com.htc.telecomm/status/BOOTUP"), null, null, null, null);
            fail("a stranger was answered");
        } catch (SecurityException expected) {
        }
    }

    @Test
    public void bootStageFollowsTheWizardTheLauncherAndBootCompleted() throws Exception {
        pco(false);
        PackageInfo wizard = new PackageInfo();
        wizard.packageName = "com.htc.android.htcsetupwizard";
        wizard.applicationInfo = new ApplicationInfo();
        wizard.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        // A system-flagged wizard package is installed so that the boot stage depends on it.
        shadowOf(app.getPackageManager()).installPackage(wizard);
        // the first start finds the boot in the wizard (20); the wizard's end waits for the launcher (30)
        broadcast(new Intent("com.htc.intent.action.SETUP_WIZARD_FINISHED").putExtra("SetupWizardLaunchedBy", "LaunchedBySystem"));
        assertEquals("30", stageAfterStart());
        broadcast(new Intent("com.htc.launcher.intent.LOADING_COMPLETE"));
        assertEquals("40", stageAfterStart());
        // boot completed replays the boot: the wizard is back (20)
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals("20", stageAfterStart());
    }

    /**
     * Starts the service from the last broadcast's intent, waits until it stops itself, and
     * returns the BOOTUP status that the run left.
     */
    String stageAfterStart() throws Exception {
        ServiceController<TelecommService> c = Robolectric.buildService(TelecommService.class, lastStart).create().startCommand(0, 1);
        runUntil(() -> shadowOf(c.get()).isStoppedBySelf());
        return status(PROVIDER_FIELD_STATUS.BOOTUP);
    }

    @Test
    public void closeSystemDialogsHandsTheKeyToThePhone() throws Exception {
        pco(true);
        // The "reason" extra is expected to travel unchanged in the broadcast the service sends.
        broadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        Robolectric.buildService(TelecommService.class, lastStart).create().startCommand(0, 1);
        // The broadcast list is copied before it is searched, so the check works on a snapshot
        // while the service keeps sending.
        BooleanSupplier sent = () -> new ArrayList<>(shadowOf(app).getBroadcastIntents()).stream().anyMatch(i -> "com.android.phone".equals(i.getPackage())
                && "dispatchKeyEvent".equals(i.getStringExtra("ACTIVITY_METHOD")) && "homekey".equals(i.getStringExtra("reason")));
        runUntil(sent);
        assertTrue(sent.getAsBoolean());
    }

    @Test
    public void eventParcelsReachTheComponentsThatHandleThem() throws Exception {
        pco(true);
        // PhoneStateHandler's ECM change, with the extras it reads (its call-state list needs the phone's listener)
        ApiCall ecm = broadcast(new Intent("android.intent.action.EMERGENCY_CALLBACK_MODE_CHANGED")
                .putExtra("phoneinECMState", true).putExtra("subscription", 1));
        // The ECM broadcast becomes an EcmChangedRequest that keeps its extras.
        assertTrue(ecm instanceof EcmChangedRequest);
        assertTrue(ecm.extras.getBoolean("phoneinECMState"));
        // airplane mode on: the lookup parked for the SIM load stays parked when the PCO network's SIM loads
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        // A ready CDMA SIM in slot 0 with subscription 1 gives the PCO flow a SIM to load.
        shadowOf(tm).setSubscriberId("311480123456789");
        shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        shadowOf(tm).setSimState(0, TelephonyManager.SIM_STATE_READY);
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).buildSubscriptionInfo());
        // the modem's PCO5 asks for the lookup; the service stops with it parked
        TelecommService parked = PcoServiceTest.pco(5).get();
        // Discards the start requests recorded so far.
        shadowOf(app).clearStartedServices();
        runUntil(() -> shadowOf(parked).isStoppedBySelf());
        // "PCO5" still stored as the lookup order shows the lookup is parked.
        assertEquals("PCO5", status(PROVIDER_FIELD_STATUS.PCO_LOOKUP_ORDER));
        // airplane mode off: PcoSimService re-delivers the parked lookup, which asks for the mobile network
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
        broadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED));
        ServiceController<TelecommService> c = Robolectric.buildService(TelecommService.class, lastStart).create().startCommand(0, 1);
        // The lookup order clears once the re-delivered lookup has run.
        runUntil(() -> status(PROVIDER_FIELD_STATUS.PCO_LOOKUP_ORDER) == null);
        assertEquals(null, status(PROVIDER_FIELD_STATUS.PCO_LOOKUP_ORDER));

        // the network comes without DNS; its DNS servers come with the system's DNS cache clearing,
        // so the next link change finds DNS ready: connected, and the 60 s request expiry is off
        BooleanSupplier expiryArmed = () -> shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().stream().anyMatch(a ->
                "com.htc.telecomm.pco2.RetryEvent".equals(shadowOf(a.operation).getSavedIntent().getStringArrayExtra("RequestClass")[0]));
        runUntil(expiryArmed);
        assertTrue(expiryArmed.getAsBoolean());
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // The first registered network callback is assumed to be the PCO request's, and the test
        // drives it by hand.
        ConnectivityManager.NetworkCallback callback = shadowOf(cm).getNetworkCallbacks().iterator().next();
        Network net = ShadowNetwork.newInstance(7);
        callback.onAvailable(net);
        LinkProperties link = new LinkProperties();
        link.setDnsServers(Collections.singletonList(InetAddress.getByName("192.0.2.53")));
        // The DNS servers are set only now, after onAvailable, so the network first appears
        // without DNS.
        shadowOf(cm).setLinkProperties(net, link);
        // (SDK 35 has no Intent.ACTION_CLEAR_DNS_CACHE to register, so the receiver's record comes as the request)
        c.withIntent(new Intent("com.htc.telecomm.intent.REQUEST").setClass(app, TelecommService.class)
                .putExtra("RequestParcel", new ClearDnsCacheRecord("test").toParcelable())).startCommand(0, 3);
        // The condition is never true, so this only waits out its 1000 ms limit and gives the
        // record time to be handled before the link change.
        PcoServiceTest.runUntil(() -> false, 1000);
        callback.onLinkPropertiesChanged(net, link);
        // The expiry alarm being cancelled is the sign that the network counted as connected.
        runUntil(() -> !expiryArmed.getAsBoolean());
        assertFalse(expiryArmed.getAsBoolean());
    }

    @Test
    public void activationBroadcastReachesTheActivation() throws Exception {
        pco(true);
        // after the boot's reset, the phone starts the user activation this app asked for in POA requesting
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The boot start must stop itself before the activation state is written.
        TelecommService booted = Robolectric.buildService(TelecommService.class, lastStart).create().startCommand(0, 1).get();
        runUntil(() -> shadowOf(booted).isStoppedBySelf());
        ContentValues v = new ContentValues();
        // The row is written under this process's uid with the current time, in the POA
        // "requesting" state the activation looks for.
        v.put("uid", (long) android.os.Process.myUid());
        v.put("time", System.currentTimeMillis());
        v.put("state", "POA");
        v.put("subState", "new");
        v.put("detail", "requesting");
        app.getContentResolver().insert(Uri.parse("content://com.htc.telecomm/pcopoa"), v);
        // The activation broadcast's start then runs against that row.
        broadcast(new Intent("com.htc.intent.action.PCO_USER_ACTIVATE"));
        Robolectric.buildService(TelecommService.class, lastStart).create().startCommand(0, 1);
        // A PCO_ACTIVATING_TIME status appearing shows the activation ran.
        runUntil(() -> status(PROVIDER_FIELD_STATUS.PCO_ACTIVATING_TIME) != null);
        assertNotNull(status(PROVIDER_FIELD_STATUS.PCO_ACTIVATING_TIME));
    }

    @Test
    public void subscriptionUpdateReloadsTheSubIds() throws Exception {
        pco(true);
        // SDK 35 has no subscription-record broadcast, so the service gets the record by name, as the receiver names it
        Robolectric.buildService(TelecommService.class, new Intent("com.htc.telecomm.intent.REQUEST").setClass(app, TelecommService.class)
                .putExtra("RequestClass", new String[] { SubInfoUpdatedRecord.class.getName() })).create().startCommand(0, 1);
        // A log line under tag TcScSubId that contains " update " is taken as proof that the sub
        // ids were reloaded.
        BooleanSupplier updated = () -> ShadowLog.getLogsForTag("TcScSubId").stream().anyMatch(l -> l.msg.contains(" update "));
        runUntil(updated);
        assertTrue(updated.getAsBoolean());
    }
}
