package com.htc.mobiledata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.Process;
import android.os.UserHandle;

import com.htc.apputil.IntentForwarder;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The mobile-data receivers as the system routes broadcasts to them: each event-2 action
 * reaches the receiver the manifest declares for it (until MobileDataService is built, its relay
 * ends at the service class lookup, which the receiver logs), and the multi-user receiver starts
 * a forwarded request in its own user only.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    final Application app = RuntimeEnvironment.getApplication();

    /** Delivers to each receiver the manifest resolves the broadcast to, as the system would. */
    private void deliver(Intent intent) {
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        for (ResolveInfo info : receivers) {
            ActivityInfo receiver = info.activityInfo;
            app.sendBroadcast(new Intent(intent).setClassName(receiver.packageName, receiver.name));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean received(String tag, String action) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.endsWith("-" + action));
    }

    @Test
    public void eachEventTwoActionReachesItsReceiver() {
        String[][] routes = {
            {"MdRxIntent", Intent.ACTION_BOOT_COMPLETED},
            {"MdRxIntent", "com.htc.intent.action.QUICKBOOT_POWERON"},
            {"MdRxIntent", "com.htc.intent.action.SETUP_WIZARD_FINISHED"},
            {"MdRxAppPlatform", "com.htc.intent.ACTION_TEMPORARY_FAIL_OCCUR"},
            {"MdRxAppPlatform", "com.htc.intent.action.FOREGROUND_AP_INFO"},
        };
        for (String[] route : routes) {
            deliver(new Intent(route[1]));
            assertTrue(route[0] + " " + route[1], received(route[0], route[1]));
        }
        deliver(new Intent("android.provider.Telephony.WAP_PUSH_RECEIVED")
                .setType("application/vnd.wap.connectivity-wbxml"));
        assertTrue(received("MdRxPush", "android.provider.Telephony.WAP_PUSH_RECEIVED"));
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
