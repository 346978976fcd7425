package com.htc.mobiledata;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import java.time.Duration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start in its host: boots the app from its manifest, delivers BOOT_COMPLETED to the
 * receivers registered for it, and runs the services and activities they start, as the system
 * would, until every service has stopped itself. Run with {@code mvn -B -q test -Dtest=StartApp}; the app's log goes to standard output.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(boot, 0);
        System.out.println("StartApp: " + receivers.size() + " receiver(s) for " + boot.getAction());
        app.sendBroadcast(boot);
        idle();

        ShadowApplication shadow = shadowOf(app);
        Map<String, ServiceController<? extends Service>> running = new HashMap<>();
        for (int round = 0; round < 3000; round++) {
            Intent service = shadow.getNextStartedService();
            Intent activity = shadow.getNextStartedActivity();
            if (service == null && activity == null && running.isEmpty()) {
                break;
            }
            if (service != null) {
                ResolveInfo info = app.getPackageManager().resolveService(service, 0);
                ComponentName name = service.getComponent() != null ? service.getComponent()
                        : info == null ? null
                        : new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
                System.out.println("StartApp: service " + name + " for " + service);
                if (name != null) {
                    // A service still running takes the start itself, as on the device.
                    ServiceController<? extends Service> controller = running.get(name.getClassName());
                    if (controller == null) {
                        controller = Robolectric.buildService(
                                Class.forName(name.getClassName()).asSubclass(Service.class), service).create();
                        running.put(name.getClassName(), controller);
                    }
                    controller.withIntent(service).startCommand(0, round + 1);
                }
            }
            if (activity != null && activity.getComponent() != null) {
                System.out.println("StartApp: activity " + activity.getComponent());
                Class<? extends Activity> type = Class.forName(
                        activity.getComponent().getClassName()).asSubclass(Activity.class);
                Robolectric.buildActivity(type, activity).setup();
            }
            idle();
            // A service that has stopped itself is destroyed, as the system does.
            for (Iterator<ServiceController<? extends Service>> it = running.values().iterator(); it.hasNext(); ) {
                ServiceController<? extends Service> controller = it.next();
                if (shadowOf(controller.get()).isStoppedBySelf()) {
                    System.out.println("StartApp: " + controller.get().getClass().getName() + " stopped itself");
                    controller.destroy();
                    it.remove();
                }
            }
        }
    }

    /** Runs the main looper while time passes (its clock with it), so the worker threads go on. */
    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Thread.sleep(10);
    }
}
