package com.htc.mobiledata;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start in its host: boots the app from its manifest, delivers BOOT_COMPLETED to the
 * receivers registered for it, and runs the services and activities they start, as the system
 * would. Run with {@code mvn -B -q test -Dtest=StartApp}; the app's log goes to standard output.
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
        for (int round = 0; round < 100; round++) {
            Intent service = shadow.getNextStartedService();
            Intent activity = shadow.getNextStartedActivity();
            if (service == null && activity == null) {
                break;
            }
            if (service != null) {
                ResolveInfo info = app.getPackageManager().resolveService(service, 0);
                ComponentName name = service.getComponent() != null ? service.getComponent()
                        : info == null ? null
                        : new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
                System.out.println("StartApp: service " + name + " for " + service);
                if (name != null) {
                    Class<? extends Service> type =
                            Class.forName(name.getClassName()).asSubclass(Service.class);
                    Robolectric.buildService(type, service).create().startCommand(0, round + 1);
                }
            }
            if (activity != null && activity.getComponent() != null) {
                System.out.println("StartApp: activity " + activity.getComponent());
                Class<? extends Activity> type = Class.forName(
                        activity.getComponent().getClassName()).asSubclass(Activity.class);
                Robolectric.buildActivity(type, activity).setup();
            }
            idle();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
