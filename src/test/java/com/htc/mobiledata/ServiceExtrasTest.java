/*
 * Drives MobileDataService's error, phone-state, boot-dialog and carrier-specific handling with
 * REQUEST intents, then checks the outputs: notifications, started dialog activities, broadcasts,
 * provider rows and component states. Each test sets the configuration and shapes the telephony
 * and connectivity shadows, then boots with a BOOT_COMPLETED brief before sending the request
 * under test, because the components act on the state boot leaves. A dialog is checked by taking
 * the next started activity, running it with Robolectric and reading the latest AlertDialog.
 * Services started along the way are fed back through start, so that follow-up requests also run.
 * The After method clears the configuration property so that a flag cannot reach the next test.
 */
package com.htc.mobiledata;

import static com.htc.mobiledata.TestHost.request;
import static com.htc.mobiledata.TestHost.checkBox;
import static com.htc.mobiledata.TestHost.configure;
import static com.htc.mobiledata.TestHost.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.ServiceState;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.htc.mobiledata.dialog.SrLteDialog;
import com.htc.mobiledata.dialog.bootwarning.BootWarningDialogGeneric;
import com.htc.mobiledata.services.SRLteDialogService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * MobileDataService's data-error, phone-state, boot UI and carrier-extra components, reached by
 * the REQUEST intents (event, brief, detail) the system and the app's receivers send.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceExtrasTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void clearConfig() {
        System.clearProperty("htc.config.file");
    }

    @Test
    public void lteDataErrorPostsItsNotificationAndTheDialogShowsTheCode() throws Exception {
        // With data-error notifications on, a failure posts notification 1, whose content intent
        // is a REQUEST with event 34.
        configure("HtcMobileData.SupportDataErrorNotification=1\n");
        cdmaPhoneWithoutConnection();
        boot();
        Bundle error = new Bundle();
        // The dialog renders network type 13 with fail cause 27 as the line LTE: ESM-27.
        error.putInt("networkType", 13);
        error.putInt("failCause", 27);
        start(request(28).putExtra("detail", error));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = shadowOf(nm).getNotification(1);
        assertNotNull("data error notification", posted);
        assertEquals("Mobile data error", shadowOf(posted).getContentTitle().toString());
        // The content intent is itself a REQUEST; starting it the way the notification would makes
        // the service open the dialog.
        Intent open = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(34, open.getIntExtra("event", 0));

        start(open);
        assertEquals("Mobile data error\nLTE: ESM-27\n", shadowOf(shown()).getMessage().toString());
    }

    @Test
    public void emmCausesCountOnlyAfterADataErrorAndAConnectionClearsTheError() throws Exception {
        configure("HtcMobileData.SupportDataErrorNotification=1\n");
        cdmaPhoneWithoutConnection();
        boot();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Bundle emm = new Bundle();
        emm.putInt("reject_srv_domain", 2);
        emm.putInt("rej_cause", 7);
        // An EMM cause that arrives while no data error is recorded posts nothing.
        start(request(31).putExtra("detail", emm));
        assertNull("EMM cause before any data error is dropped", shadowOf(nm).getNotification(1));

        Bundle error = new Bundle();
        error.putInt("networkType", 13);
        error.putInt("failCause", 27);
        start(request(28).putExtra("detail", error));
        // After a data error, the same EMM cause is kept and appended to the error line as EMM-7;
        // event 34 then shows the combined line.
        start(request(31).putExtra("detail", emm));
        start(request(34));
        assertEquals("Mobile data error\nLTE: ESM-27 EMM-7\n", shadowOf(shown()).getMessage().toString());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Marking the mobile network connected and sending request 43 removes notification 1.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        start(request(43));
        assertNull("a connection clears the notification", shadowOf(nm).getNotification(1));
    }

    @Test
    public void mipErrorsGoToTheForwardTargetOnceOneIsSet() throws Exception {
        configure("HtcMobileData.SupportDataErrorNotification=1\n");
        cdmaPhoneWithoutConnection();
        boot();
        Bundle mip = new Bundle();
        mip.putInt("mipId", 1);
        mip.putInt("errorCode", 67);
        // With no forward target set, the MIP error is only noted in the notification and is not
        // broadcast.
        start(request(32).putExtra("detail", mip));
        assertNull("no target: nothing forwarded", miperror());
        assertNotNull("the error is noted", shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1));

        Bundle forward = new Bundle();
        forward.putString("forwardTo", "com.example.dm");
        // Event 33 sets the target package; the next MIP error is broadcast to that package, with
        // the code as a string extra.
        start(request(33).putExtra("detail", forward));
        start(request(32).putExtra("detail", mip));
        Intent sent = miperror();
        assertEquals("com.example.dm", sent.getPackage());
        assertEquals("67", sent.getStringExtra("errorCode"));
    }

    private Intent miperror() {
        // Returns the first miperror broadcast recorded in the test, or null.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("com.htc.phone.action.miperror".equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void withoutTheDataErrorFeatureAMipErrorOnACdmaPhoneShowsItsDialog() throws Exception {
        // Only the discard list is configured, so the data-error feature stays off and a MIP error
        // on the CDMA phone opens its dialog directly.
        configure("phone.discardMipValues=68\n");
        cdmaPhoneWithoutConnection();
        boot();
        Bundle mip = new Bundle();
        mip.putInt("mipId", 1);
        mip.putInt("errorCode", 67);
        start(request(32).putExtra("detail", mip));
        assertEquals("Mobile IP error code 67: Unable to connect to mobile data. Try again later.",
                shadowOf(shown()).getMessage().toString());
        // Code 68 is on the discard list and code 12 is not; neither of them starts an activity.
        for (int code : new int[] {68, 12}) {
            mip.putInt("errorCode", code);
            start(request(32).putExtra("detail", mip));
            assertNull("a discarded or unknown MIP code has no dialog", shadowOf(app).getNextStartedActivity());
        }
    }

    @Test
    public void cpaFeatureEnablesTheKddiProviderAtBoot() throws Exception {
        ComponentName kddi = new ComponentName(app, "com.htc.mobiledata.providers.MobileDataKddiProvider");
        // With the CPA flag on at boot, the carrier provider component is enabled; booting again
        // with the flag at 0 disables it, so its state follows the flag on each boot.
        configure("HtcMobileData.SupportCPA=1\n");
        boot();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                app.getPackageManager().getComponentEnabledSetting(kddi));
        configure("HtcMobileData.SupportCPA=0\n");
        start(request(2).putExtra("brief", Intent.ACTION_BOOT_COMPLETED));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                app.getPackageManager().getComponentEnabledSetting(kddi));
    }

    @Test
    public void bootWarningOpensOnceAndItsDontShowAgainIsKept() throws Exception {
        configure("phone.featureDataWaringBootUp=true\n");
        boot();
        launcherReady();
        // The first warning request runs as the dialog, and the loop below drains the repeated
        // requests for the same activity.
        AlertDialog warning = shown();
        // The SIM answer and the boot state each ask for the dialog: the same request again.
        for (Intent again; (again = shadowOf(app).getNextStartedActivity()) != null; ) {
            assertEquals(BootWarningDialogGeneric.class.getName(), again.getComponent().getClassName());
        }
        // checkBox finds the don't-show-again box in the dialog's view; ticking it before OK makes
        // the answer carry that choice.
        CheckBox dontShow = checkBox(shadowOf(warning).getView());
        dontShow.performClick();
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the button's handler start its answer request.
        shadowOf(Looper.getMainLooper()).idle();
        Intent answer = shadowOf(app).getNextStartedService();
        // The answer is event 19; starting it hands the choice to the service.
        assertEquals(19, answer.getIntExtra("event", 0));
        start(answer);

        launcherReady();
        // A second launcher-ready in the same boot opens no dialog, and a later QUICKBOOT_POWERON
        // boot opens none either, because the choice was kept.
        assertNull("opens once a boot", shadowOf(app).getNextStartedActivity());
        start(request(2).putExtra("brief", "com.htc.intent.action.QUICKBOOT_POWERON"));
        assertNull("don't show again is kept", shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void amxBootWarningLinksTheCarrierOfTheDataSim() throws Exception {
        // Dialog type 2, together with a ready SIM and the subscriber id below, makes the warning
        // carry the link checked at the end.
        configure("HtcMobileData.BootUpWarningDialogType=2\n");
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(tm).setSubscriberId("722310123456789");
        String link = "http://www.carrier-ar.example/packsdeinternet";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "com.example.browser.Browser";
        // A browser is registered to resolve the link; the link must then appear as the URLSpan in
        // the message.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), browser);
        boot();
        launcherReady();
        View view = shadowOf(shown()).getView();
        // The dialog view is a group whose first child is the message TextView, with the check box
        // after it.
        assertTrue("the message with its link stands above the check box", view instanceof ViewGroup);
        TextView message = (TextView) ((ViewGroup) view).getChildAt(0);
        assertEquals(link, ((Spanned) message.getText()).getSpans(0, message.length(), URLSpan.class)[0].getURL());
    }

    @Test
    public void providerChangeNoticeReachesTheObserversOfItsUri() {
        boot();
        Bundle detail = new Bundle();
        detail.putString("authority", "settings");
        start(request(25).putExtra("brief", "global/mobile_data").putExtra("detail", detail));
        assertTrue(shadowOf(app.getContentResolver()).getNotifiedUris().stream()
                .anyMatch(n -> n.uri.toString().equals("content://settings/global/mobile_data")));
    }

    @Test
    public void telcelClearCodeShowsItsWarning() throws Exception {
        boot();
        // The fail code travels on the detail intent; for this code, the warning text must contain
        // 33.
        Intent fail = new Intent("com.htc.intent.ACTION_TEMPORARY_FAIL_OCCUR")
                .putExtra("temporary_fail_error_code", "SERVICE_OPTION_NOT_SUBSCRIBED");
        start(request(2).putExtra("brief", fail.getAction()).putExtra("detail", fail));
        assertTrue(shadowOf(shown()).getMessage().toString().contains("33"));
    }

    @Test
    public void omadmChameleonMenuHidesTheRoamingSettings() throws Exception {
        configure("Android_Telephony.cdma_telephony_chameleon=true\n");
        // The menu property is overridden before boot and changed afterwards, so request 29 sees a
        // new value and sends a mode broadcast with roamingSetting.
        ShadowSystemProperties.override("ro.chameleon.Menu.enable", "1,1,1");
        boot();
        shadowOf(app).clearBroadcastIntents();
        ShadowSystemProperties.override("ro.chameleon.Menu.enable", "1,0,1");
        start(request(29));
        assertTrue(modeBroadcast().hasExtra("roamingSetting"));
        shadowOf(app).clearBroadcastIntents();
        // The same request with the property unchanged sends no mode broadcast.
        start(request(29));
        assertNull("unchanged menu notifies nothing", modeBroadcast());
    }

    @Test
    public void serviceStateChangeReachesPhoneStatusAndPhoneTypeChangeNotifiesTheMenu() throws Exception {
        configure("system.sku_id=10\n");
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        ServiceState home = new ServiceState();
        home.setState(ServiceState.STATE_IN_SERVICE);
        shadowOf(tm).setServiceState(home);
        boot();
        ServiceState roaming = new ServiceState();
        roaming.setState(ServiceState.STATE_IN_SERVICE);
        roaming.setRoaming(true);
        shadowOf(tm).setServiceState(roaming);
        // After boot, the service state switches to roaming; request 9 then writes it to the
        // gate's phoneStatus row as in service with roaming set to 1.
        start(request(9));
        Cursor status = app.getContentResolver().query(Uri.parse("content://com.htc.mobiledata/phoneStatus"), null, null, null, null);
        assertTrue(status.moveToFirst());
        assertEquals(ServiceState.STATE_IN_SERVICE, status.getInt(status.getColumnIndex("state")));
        assertEquals(1, status.getInt(status.getColumnIndex("roaming")));

        shadowOf(app).clearBroadcastIntents();
        // Changing the current phone type to CDMA and sending request 30 gives a menu-only notice
        // without dataPath.
        shadowOf(tm).setCurrentPhoneType(SubscriptionManager.getDefaultSubscriptionId(), TelephonyManager.PHONE_TYPE_CDMA);
        start(request(30));
        Intent mode = modeBroadcast();
        assertTrue(mode.hasExtra("dataSettingMenu"));
        assertFalse(mode.hasExtra("dataPath"));
    }

    @Test
    public void srlteDialogOpensWhenAnInternetAppComesForwardDuringACall() throws Exception {
        configure("system.support_SRLTE=true\n");
        PackageInfo browser = new PackageInfo();
        browser.packageName = "com.example.browser";
        browser.requestedPermissions = new String[] {android.Manifest.permission.INTERNET};
        browser.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
        // The package both requests and holds INTERNET, which is what this test needs for the
        // dialog to open.
        shadowOf(app.getPackageManager()).installPackage(browser);
        boot();
        Intent foreground = new Intent("com.htc.intent.action.FOREGROUND_AP_INFO").putExtra("foregroundApp", browser.packageName);
        // The foreground broadcast goes through the real receivers; the loop keeps the start of
        // SRLteDialogService aside and runs every other started service.
        app.sendBroadcast(foreground);
        shadowOf(Looper.getMainLooper()).idle();
        Intent watch = null;
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (SRLteDialogService.class.getName().equals(started.getComponent().getClassName())) {
                watch = started;
            } else {
                start(started);
            }
        }
        assertNotNull("the enabled receiver starts the call watch", watch);
        // The watch service is created and started by hand with the captured intent and startId 1.
        Robolectric.buildService(SRLteDialogService.class, watch).create().startCommand(0, 1);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Going off-hook makes the watch report the call; each start it makes must be event 44,
        // and each one is run through start.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        shadowOf(Looper.getMainLooper()).idle();
        Intent call = null;
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; start(started)) {
            assertEquals(44, started.getIntExtra("event", 0));
            call = started;
        }
        assertTrue("the call is reported", call.getBooleanExtra("call", false));
        assertNull("no dialog before the app comes forward", shadowOf(app).getNextStartedActivity());

        // Event 54, sent with the same foreground package during the call, opens SrLteDialog.
        start(request(54).putExtra("foregroundApp", browser.packageName));
        assertEquals(SrLteDialog.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    private void launcherReady() {
        // The launcher's item-added brief; the boot warning tests send it after boot to get the
        // dialog.
        start(request(2).putExtra("brief", "com.htc.launcher.action.ACTION_ITEM_ADDED"));
    }

    private Intent modeBroadcast() {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("com.htc.intent.action.MOBILEDATA_MODE".equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    /** A CDMA phone in service on LTE whose data connection failed: no network is connected. */
    private void cdmaPhoneWithoutConnection() {
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        // The phone type is set both for the device and for the default subscription.
        shadowOf(tm).setCurrentPhoneType(SubscriptionManager.getDefaultSubscriptionId(), TelephonyManager.PHONE_TYPE_CDMA);
        shadowOf(tm).setDataEnabled(true);
        ServiceState state = new ServiceState();
        state.setState(ServiceState.STATE_IN_SERVICE);
        shadowOf(tm).setServiceState(state);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // After clearAllNetworks, both the mobile and the Wi-Fi entries are set to null, so no
        // network info is reported.
        shadowOf(cm).clearAllNetworks();
        for (int type : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            shadowOf(cm).setNetworkInfo(type, null);
        }
    }

    /** Runs the dialog activity the service started and returns the dialog it shows. */
    static AlertDialog shown() throws Exception {
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no dialog started", start);
        // The started class is loaded by name; asSubclass throws ClassCastException if it is not
        // an Activity.
        Class<? extends Activity> type = Class.forName(start.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs the activity through create, start and resume, so it shows its dialog; idling
        // the looper lets queued work finish first.
        Robolectric.buildActivity(type, start).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // getLatestDialog returns the most recently shown dialog; a dialog other than an
        // AlertDialog would throw ClassCastException here.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private void boot() {
        start(request(2).putExtra("brief", Intent.ACTION_BOOT_COMPLETED));
    }
}
