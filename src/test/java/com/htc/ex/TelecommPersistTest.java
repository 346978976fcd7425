/*
 * Checks two pieces of the telecomm keep-alive setup. The TelecommPersist service returns no
 * binder from onBind. The manifest resolves the MULTIUSER broadcast to TelecommUserReceiver. That
 * receiver starts the REQUEST service only when the broadcast's "startService" user id equals the
 * current user's. Broadcasts go through sendBroadcast, and the main looper is idled so the
 * receiver runs before the started services are inspected.
 */
package com.htc.ex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.htc.apputil2.MultiUserNotifier;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The telecomm keep-alive service refuses binds; the user receiver starts a service for the current user only. */
@RunWith(RobolectricTestRunner.class)
public class TelecommPersistTest {
    final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void persistRefusesEveryBind() throws Exception {
        Intent bind = new Intent().setComponent(new ComponentName(app, TelecommPersist.class));
        // The result is unused; getServiceInfo throws NameNotFoundException if the manifest does
        // not declare the service, which fails the test.
        app.getPackageManager().getServiceInfo(bind.getComponent(), 0);
        assertNull(Robolectric.buildService(TelecommPersist.class, bind).create().get().onBind(bind));
    }

    @Test
    public void userReceiverStartsServiceOnlyForCurrentUser() {
        int current = new MultiUserNotifier(app).getCurrentUserId();
        Intent service = new Intent("com.htc.telecomm.intent.REQUEST").setPackage(app.getPackageName());
        // The relay's IntentForwarder wraps the REQUEST intent that the receiver is expected to
        // start.
        Intent relay = new Intent("com.htc.telecomm.intent.MULTIUSER").setPackage(app.getPackageName())
            .putExtra("IntentForwarder", new com.htc.apputil2.IntentForwarder(1, service, 3));
        List<ResolveInfo> found = app.getPackageManager().queryBroadcastReceivers(relay, 0);
        // The first receiver resolved for the relay must be TelecommUserReceiver, so the
        // broadcasts below reach it.
        assertEquals(TelecommUserReceiver.class.getName(), found.get(0).activityInfo.name);
        // A user id one above the current one: the receiver runs but is expected to start nothing.
        app.sendBroadcast(new Intent(relay).putExtra("startService", current + 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());

        // The same relay with the current user id is expected to start the wrapped REQUEST intent.
        app.sendBroadcast(new Intent(relay).putExtra("startService", current));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("com.htc.telecomm.intent.REQUEST", shadowOf(app).getNextStartedService().getAction());
    }
}
