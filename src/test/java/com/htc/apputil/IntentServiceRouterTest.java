package com.htc.apputil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * IntentServiceRouter through the framework's own classes (MobileDataReceiver comes with
 * MobileDataService): a broadcast becomes a start of the resolved service with the resolver's
 * action and extras only; a resolver without an action or with a non-service class drops it.
 */
@RunWith(RobolectricTestRunner.class)
public class IntentServiceRouterTest {

    /** Routes like MobileDataReceiver: event 2, the action in "brief", the intent in "detail". */
    static class Router extends IntentServiceRouter {
        String action = "com.htc.mobiledata.intent.REQUEST";
        Class target = ServiceRuntime.class;

        @Override
        public Class resolveService(Intent intent, Context context, StringBuilder service, Bundle extras) {
            service.append(action);
            extras.putInt("event", 2);
            extras.putString("brief", intent.getAction());
            extras.putParcelable("detail", intent);
            return target;
        }
    }

    @Test
    public void broadcastBecomesServiceRequest() {
        Application app = RuntimeEnvironment.getApplication();
        Intent broadcast = new Intent(Intent.ACTION_BOOT_COMPLETED).putExtra("x", 1);
        new Router().onReceive(app, broadcast);

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("com.htc.mobiledata.intent.REQUEST", started.getAction());
        assertEquals(ServiceRuntime.class.getName(), started.getComponent().getClassName());
        assertEquals(2, started.getIntExtra("event", 0));
        assertEquals(Intent.ACTION_BOOT_COMPLETED, started.getStringExtra("brief"));
        assertEquals(1, ((Intent) started.getParcelableExtra("detail")).getIntExtra("x", 0));
        assertEquals(-1, started.getIntExtra("x", -1));
    }

    @Test
    public void broadcastWithoutDestinationIsDropped() {
        Application app = RuntimeEnvironment.getApplication();
        Router noAction = new Router();
        noAction.action = "";
        noAction.onReceive(app, new Intent("a"));
        Router notService = new Router();
        notService.target = String.class;
        notService.onReceive(app, new Intent("b"));
        new Router().onReceive(app, new Intent());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
