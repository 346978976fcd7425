package com.htc.mobiledata;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** What the mobile-data tests do as the device and the system would. */
public final class TestHost {
    private TestHost() {
    }

    /** Writes the device's carrier configuration that the config stand-in reads: module.key=value lines. */
    public static void configure(String lines) throws IOException {
        File file = File.createTempFile("htc-config", ".properties");
        file.deleteOnExit();
        try (FileWriter out = new FileWriter(file)) {
            out.write(lines + "\n");
        }
        System.setProperty("htc.config.file", file.getPath());
    }

    /** A service request of the given event, as the app's receivers and providers send it. */
    public static Intent request(int event) {
        return new Intent("com.htc.mobiledata.intent.REQUEST")
                .setClass(RuntimeEnvironment.getApplication(), MobileDataService.class)
                .putExtra("event", event);
    }

    /** Delivers each service start the app asked for, as the system would. */
    public static void runEvents() {
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            start(intent);
        }
    }

    /**
     * Starts the service and waits until its components are idle and it has stopped itself; the
     * main looper's clock moves on meanwhile, so the components' timers fire.
     */
    public static ServiceController<MobileDataService> start(Intent intent) {
        ServiceController<MobileDataService> controller =
                Robolectric.buildService(MobileDataService.class, intent).create().startCommand(0, 1);
        for (int i = 0; i < 300 && !shadowOf(controller.get()).isStoppedBySelf(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** The check box in a dialog's view. */
    public static CheckBox checkBox(View view) {
        if (view instanceof CheckBox) {
            return (CheckBox) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            CheckBox found = checkBox(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
