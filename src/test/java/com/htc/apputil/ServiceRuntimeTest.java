/*
 * Runs ServiceRuntime through Robolectric service controllers with a Starter intent component and
 * a single Worker. Starter claims "ping" start intents and posts them on. Worker asks a named
 * component and records either the answer or the dropped question. After each start the runtime
 * must stop itself. Across two starts the boot is announced once.
 */
package com.htc.apputil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * ServiceRuntime hosting through the framework's own classes (MobileDataService comes with the
 * services): a start intent is claimed by the intent component, which asks a listed component
 * and gets its answer back; idle components let the runtime stop; a new boot is announced once.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceRuntimeTest {

    @Test
    public void startIntentIsHandledAnsweredAndRuntimeStops() {
        Worker.answers.clear();
        // Both fields are static and outlive a test, so they are reset first.
        Worker.boots = 0;
        // Each pass builds a new service instance with its own n.
        for (int n = 1; n <= 2; n++) {
            ServiceController<Runtime> controller = Robolectric.buildService(Runtime.class,
                    new Intent("ping").putExtra("n", n)).create().startCommand(0, 1);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        }
        assertEquals(List.of("pong:1", "pong:2"), Worker.answers);
        // The second start must not announce the boot again, even though it is a new instance.
        assertEquals("one BootUpRequest for this boot", 1, Worker.boots);
    }

    @Test
    public void unclaimedWorkIsDroppedBackAndRuntimeStillStops() {
        Worker.answers.clear();
        // "other" is not claimed by Starter. "ping" asks a component named nobody, which nothing
        // handles, so the question comes back dropped.
        for (String action : new String[] {"other", "ping"}) {
            ServiceController<Runtime> controller = Robolectric.buildService(Runtime.class,
                    new Intent(action).putExtra("n", 3).putExtra("ask", "nobody")).create().startCommand(0, 1);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        }
        assertEquals(List.of("dropped nobody:3"), Worker.answers);
    }
}

class Runtime extends ServiceRuntime {
    @Override
    public LinkedList getComponents() {
        // Sets the boot key and puts Starter in place as the intent component; Worker is the only
        // listed component.
        setBootKeys(null, "testBoot");
        replaceIntentComponent(new Starter());
        LinkedList list = new LinkedList();
        list.add(new Worker());
        return list;
    }
}

/** Claims "ping" start intents and hands them to the listed components. */
class Starter extends ServiceRequest._ServiceComponent {
    @Override
    protected boolean dispatch(ServiceRequest._ServiceComponent.Request task) {
        // The start intent sits in the data under "onStartCommand"; any other action returns false
        // and leaves it unclaimed.
        Intent intent = task.data.getParcelable("onStartCommand");
        if (intent == null || !"ping".equals(intent.getAction())) {
            return false;
        }
        ServiceRequest._ServiceComponent.Request ping = new ServiceRequest._ServiceComponent.Request("ping");
        ping.data = intent.getExtras();
        post(ping);
        detach();
        return true;
    }
}

/** Counts boots; for a "ping" asks a question and keeps the answer, or the dropped question. */
class Worker extends ServiceRequest._ServiceComponent {
    static final List<String> answers = new ArrayList<>();
    static int boots;

    @Override
    protected boolean dispatch(ServiceRequest._ServiceComponent.Request task) {
        // Returned answers and dropped questions are checked before the task names, so a returning
        // task is recorded rather than handled as a new ping or ask.
        if (task instanceof ServiceRequest._ServiceComponent.BootUpRequest) {
            boots++;
        } else if (task.getRequest() != null) {
            // For an answer, getResult is the "pong" given to respond, which gives "pong:1" for n
            // = 1.
            answers.add(task.getResult() + ":" + task.data.getInt("n"));
        } else if (task.getDroppedRequest() != null) {
            answers.add("dropped " + task.getName() + ":" + task.data.getInt("n"));
        } else if ("ping".equals(task.getName())) {
            ServiceRequest._ServiceComponent.Request ask =
                    new ServiceRequest._ServiceComponent.Request(task.data.getString("ask", "ask"));
            ask.data = task.data;
            post(ask);
        } else if ("ask".equals(task.getName())) {
            // Answers with "pong" and a copy of the data, so n is still present when the answer
            // returns.
            respond(task, "pong", new Bundle(task.data));
        } else {
            return false;
        }
        detach();
        return true;
    }
}
