/*
 * Calls onReceive of a MultiUserForwardReceiver subclass directly with intents carrying its
 * expected action. A "notifyChange" Uri extra is expected to be notified through the content
 * resolver. A "startService" user id extra, together with an IntentForwarder, is expected to start
 * the wrapped service only when the id equals the current user's. An intent with another action is
 * ignored.
 */
package com.htc.apputil2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Relays for the current user: a notifyChange, or a service start. */
@RunWith(RobolectricTestRunner.class)
public class MultiUserForwardReceiverTest {
    static final String ACTION = "com.htc.test.FORWARD";

    public static class Forward extends MultiUserForwardReceiver {
        /**
         * Only intents with this action are acted on, as otherActionIsIgnored checks.
         */
        @Override public String getExpectedAction() { return ACTION; }
    }

    final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void uriGetsNotifyChange() {
        Uri uri = Uri.parse("content://com.htc.test/status");
        new Forward().onReceive(app, new Intent(ACTION).putExtra("notifyChange", uri));
        assertTrue(shadowOf(app.getContentResolver()).getNotifiedUris().stream().anyMatch(n -> uri.equals(n.uri)));
    }

    @Test
    public void serviceStartsForCurrentUserOnly() {
        Intent service = new Intent("com.htc.test.SERVICE").setPackage(app.getPackageName());
        int current = new MultiUserNotifier(app).getCurrentUserId();
        // The user id is one above the current one, so this relay belongs to another user and must
        // start nothing.
        Intent other = new Intent(ACTION).putExtra("startService", current + 1)
            .putExtra("IntentForwarder", new IntentForwarder(1, service, 3));
        new Forward().onReceive(app, other);
        assertNull(shadowOf(app).getNextStartedService());

        // The copy keeps the IntentForwarder extra and changes only the user id, isolating that
        // one condition.
        Intent mine = new Intent(other).putExtra("startService", current);
        new Forward().onReceive(app, mine);
        assertEquals("com.htc.test.SERVICE", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void otherActionIsIgnored() {
        Uri uri = Uri.parse("content://com.htc.test/status");
        // The action differs from the expected one, so the Uri is not notified even though it is
        // present.
        new Forward().onReceive(app, new Intent("com.htc.test.OTHER").putExtra("notifyChange", uri));
        assertTrue(shadowOf(app.getContentResolver()).getNotifiedUris().isEmpty());
    }
}
