package com.htc.mobiledata;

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
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.ServiceState;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.FileWriter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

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
        configure("HtcMobileData.SupportDataErrorNotification=1\n");
        cdmaPhoneWithoutConnection();
        boot();
        Bundle error = new Bundle();
        error.putInt("networkType", 13);
        error.putInt("failCause", 27);
        start(request(28).putExtra("detail", error));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = shadowOf(nm).getNotification(1);
        assertNotNull("data error notification", posted);
        assertEquals("Mobile data error", shadowOf(posted).getContentTitle().toString());
        Intent open = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(34, open.getIntExtra("event", 0));

        start(open);
        assertEquals("Mobile data error\nLTE: ESM-27\n", shadowOf(shown()).getMessage().toString());
    }

    /** A CDMA phone in service on LTE whose data connection failed: no network is connected. */
    private void cdmaPhoneWithoutConnection() {
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        shadowOf(tm).setCurrentPhoneType(SubscriptionManager.getDefaultSubscriptionId(), TelephonyManager.PHONE_TYPE_CDMA);
        shadowOf(tm).setDataEnabled(true);
        ServiceState state = new ServiceState();
        state.setState(ServiceState.STATE_IN_SERVICE);
        shadowOf(tm).setServiceState(state);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).clearAllNetworks();
        for (int type : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            shadowOf(cm).setNetworkInfo(type, null);
        }
    }

    /** Runs the dialog activity the service started and returns the dialog it shows. */
    static AlertDialog shown() throws Exception {
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no dialog started", start);
        Class<? extends Activity> type = Class.forName(start.getComponent().getClassName()).asSubclass(Activity.class);
        Robolectric.buildActivity(type, start).setup();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    static Intent request(int event) {
        return new Intent("com.htc.mobiledata.intent.REQUEST")
                .setClass(RuntimeEnvironment.getApplication(), MobileDataService.class)
                .putExtra("event", event);
    }

    private void boot() {
        start(request(2).putExtra("brief", Intent.ACTION_BOOT_COMPLETED));
    }

    /** Starts the service and waits until its components are idle and it has stopped itself. */
    static ServiceController<MobileDataService> start(Intent intent) {
        ServiceController<MobileDataService> controller =
                Robolectric.buildService(MobileDataService.class, intent).create().startCommand(0, 1);
        for (int i = 0; i < 300 && !shadowOf(controller.get()).isStoppedBySelf(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    static void configure(String lines) throws Exception {
        File file = File.createTempFile("htc-config", ".properties");
        file.deleteOnExit();
        try (FileWriter out = new FileWriter(file)) {
            out.write(lines);
        }
        System.setProperty("htc.config.file", file.getPath());
    }
}
