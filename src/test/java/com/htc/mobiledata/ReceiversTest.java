package com.htc.mobiledata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.Process;
import android.os.UserHandle;

import com.htc.apputil.IntentForwarder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The mobile-data receivers as the system routes broadcasts to them: each event-2 action reaches
 * the receiver the manifest declares for it, which relays it to MobileDataService, and the
 * multi-user receiver starts a forwarded request in its own user only.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Delivers a broadcast as the system would. The host registers manifest receivers by their
     * actions alone, so a typed broadcast is addressed to each receiver the manifest resolves.
     */
    private void deliver(Intent intent) {
        if (intent.getType() == null) {
            app.sendBroadcast(intent);
        } else {
            for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
                ActivityInfo receiver = info.activityInfo;
                app.sendBroadcast(new Intent(intent).setClassName(receiver.packageName, receiver.name));
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The REQUEST that the receiver started for MobileDataService: event 2 with the action. */
    private void assertRelayed(String action) {
        Intent started = nextStart();
        assertEquals(action, "com.htc.mobiledata.intent.REQUEST", started.getAction());
        assertEquals(MobileDataService.class.getName(), started.getComponent().getClassName());
        assertEquals(2, started.getIntExtra("event", 0));
        assertEquals(action, started.getStringExtra("brief"));
        assertEquals(action, ((Intent) started.getParcelableExtra("detail")).getAction());
    }

    /**
     * The next start of MobileDataService. Other receivers take some of these broadcasts too:
     * TelecommService's, and the SRLTE call watch, which the host runs although it is disabled.
     */
    private Intent nextStart() {
        Intent started;
        do {
            started = shadowOf(app).getNextStartedService();
        } while (started != null && !MobileDataService.class.getName().equals(started.getComponent().getClassName()));
        return started;
    }

    @Test
    public void eachEventTwoActionIsRelayedToTheService() {
        String[] actions = {
            Intent.ACTION_BOOT_COMPLETED,
            "com.htc.intent.action.QUICKBOOT_POWERON",
            "com.htc.intent.action.SETUP_WIZARD_FINISHED",
            "com.htc.intent.ACTION_TEMPORARY_FAIL_OCCUR",
            "com.htc.intent.action.FOREGROUND_AP_INFO",
        };
        for (String action : actions) {
            deliver(new Intent(action));
            assertRelayed(action);
            assertNull(nextStart());
        }
        deliver(new Intent("android.provider.Telephony.WAP_PUSH_RECEIVED")
                .setType("application/vnd.wap.connectivity-wbxml"));
        assertRelayed("android.provider.Telephony.WAP_PUSH_RECEIVED");
    }

    @Test
    public void multiUserForwardStartsTheRequestInItsOwnUser() {
        Intent request = new Intent("com.htc.mobiledata.intent.REQUEST")
                .setClassName(app, "com.htc.mobiledata.MobileDataService").putExtra("event", 13);
        int me = UserHandle.getUserId(Process.myUid());
        Intent relay = new Intent().setClassName(app, "com.htc.mobiledata.receivers.ReceiveIntentForMultiUserMode")
                .putExtra("IntentForwarder", new IntentForwarder(1, request, 3));
        app.sendBroadcast(new Intent(relay).putExtra("startService", me + 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());

        app.sendBroadcast(new Intent(relay).putExtra("startService", me));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(13, shadowOf(app).getNextStartedService().getIntExtra("event", 0));
    }
}
