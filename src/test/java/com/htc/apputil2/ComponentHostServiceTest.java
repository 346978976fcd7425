/*
 * Drives a ComponentHostService subclass through Robolectric. Host installs a per-intent Runner, a
 * shared component, a bootup component and a list of Boot, Asker and Answerer. The components are
 * created inside the service, so they report through static lists that each test clears first. The
 * busy flag decides Runner.canFinish and so whether the service may stop itself. runUntil pumps
 * the main looper while the service works, because the stop and some handling wait for the main
 * thread.
 */
package com.htc.apputil2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.htc.apputil2.cmd.RequestInfo;
import com.htc.apputil2.cmd.ServiceBase;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** A host service with a per-intent, a shared and a listed component, as TelecommService has. */
@RunWith(RobolectricTestRunner.class)
public class ComponentHostServiceTest {
    static final String RUN = "com.htc.test.RUN";
    /**
     * These lists are filled by components running inside the service and read by the test thread,
     * so they use a concurrent list type.
     */
    static final List<ApiCall> answered = new CopyOnWriteArrayList<>();
    static final List<ApiCall> boots = new CopyOnWriteArrayList<>();
    static final List<ApiCall> replies = new CopyOnWriteArrayList<>();
    /**
     * volatile because canFinish reads it on the service's side while the test thread changes it.
     */
    static volatile boolean busy;
    /**
     * Assigned in onPrepare, so a test can submit work to the live Runner instance.
     */
    static Runner runner;

    /** Takes start intents with the RUN action and answers each with "done:" and its data. */
    public static class Runner extends ServiceBase {
        /**
         * The start intent reaches the component as the call's result. Only an Intent carrying the
         * RUN action is accepted, so an intent with any other action is refused here.
         */
        @Override public boolean canHandle(ApiCall c) {
            return (c.getResult() instanceof Intent) && RUN.equals(((Intent)c.getResult()).getAction());
        }
        @Override public boolean handleRequest(ApiCall c, RequestInfo info) { return true; }
        /**
         * The submitted Ask makes Asker issue a Question. The delivered "done:<data>" is what the
         * tests later find in answered, e.g. "done:tel:1" for data "tel:1".
         */
        @Override public boolean postProcess(ApiCall c, RequestInfo info) {
            submit(new Ask(null));
            deliver(c, "done:" + ((Intent)c.getResult()).getDataString(), null);
            return true;
        }
        /**
         * While busy is true this returns false, which keeps the host running in the busy tests.
         */
        @Override public boolean canFinish() { return !busy; }
    }

    /** The session's shared component: finished calls come back to it. */
    public static class Shared extends ServiceBase {
        @Override public boolean handleRequest(ApiCall c, RequestInfo info) {
            // Only finished calls are recorded, and false is returned so the call is not claimed.
            if (c.isFinished()) answered.add(c);
            return false;
        }
    }

    public static class Boot extends ServiceBase {
        @Override public boolean canHandle(ApiCall c) {
            // Records retained calls and always declines, so no call stops here.
            if (c.retained) boots.add(c);
            return false;
        }
    }

    public static class Ask extends ApiCall { public Ask(String n) { super(n); } }
    public static class Question extends ApiCall { public Question(String n) { super(n); } }

    /** Asks a Question when told to; the answer comes back to it as a reply. */
    public static class Asker extends ServiceBase {
        /**
         * Requests of class Ask come to Asker, and Question replies come back to it, which lets
         * handleRequest tell the two apart with instanceof.
         */
        @Override public Class[] getOptionalClasses(boolean reply) {
            return new Class[] { reply ? Question.class : Ask.class };
        }
        @Override public boolean handleRequest(ApiCall c, RequestInfo info) {
            if (c instanceof Question) replies.add(c); else submit(new Question(null));
            return false;
        }
    }

    public static class Answerer extends ServiceBase {
        @Override public Class[] getOptionalClasses(boolean reply) {
            // Takes Question requests and declares no reply classes, so it only answers and never
            // hears replies.
            return reply ? null : new Class[] { Question.class };
        }
        @Override public boolean handleRequest(ApiCall c, RequestInfo info) {
            // The answer 42 is what answerGoesBackToTheComponentThatAsked expects to find in the
            // reply that reaches Asker.
            deliver(c, 42, null);
            return false;
        }
    }

    public static class Host extends ComponentHostService {
        @Override public void onPrepare() {
            // The key and field given here are the ones newBootIsRecordedAndAnnouncedOnce reads
            // back through ArrayStringCodec.
            initBootTimes("boot.test", "bootup");
            replaceSharedComponent(new Shared());
            replaceIntentComponent(runner = new Runner());
            replaceBootupComponent(Boot.class);
        }
        @Override public LinkedList createComponents() {
            LinkedList l = new LinkedList();
            l.add(new Boot());
            l.add(new Asker());
            l.add(new Answerer());
            return l;
        }
    }

    /** A host with only the per-intent and shared components. */
    public static class BareHost extends Host {
        /**
         * No listed components, so only the intent and shared components installed by onPrepare
         * exist.
         */
        @Override public LinkedList createComponents() {
            return null;
        }
    }

    @Before
    public void reset() {
        answered.clear();
        boots.clear();
        replies.clear();
        busy = false;
    }

    /**
     * Idles the main looper every 5 ms until the condition holds or 5 s pass. A timeout is not an
     * error here, so each caller asserts afterwards.
     */
    static void runUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean() && (System.currentTimeMillis() < end)) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    static ServiceController<Host> start(String data) {
        Intent intent = new Intent(RUN).setData(android.net.Uri.parse(data));
        // Builds the service with a RUN intent carrying the given data, then runs onCreate and one
        // onStartCommand with flags 0 and start id 1.
        return Robolectric.buildService(Host.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void startIntentIsAnsweredAndIdleServiceStops() throws Exception {
        ServiceController<Host> c = start("tel:1");
        runUntil(() -> shadowOf(c.get()).isStoppedBySelf());

        assertEquals(1, answered.size());
        assertEquals("done:tel:1", answered.get(0).getResult());
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
    }

    @Test
    public void busyComponentKeepsServiceRunning() throws Exception {
        busy = true;
        ServiceController<Host> c = start("tel:2");
        // Once the answer has arrived, the extra 100 ms and the final idle give any stop request
        // posted later a chance to run before the assertion.
        runUntil(() -> answered.size() > 0);
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, answered.size());
        assertFalse(shadowOf(c.get()).isStoppedBySelf());
    }

    @Test
    public void busyIntentComponentKeepsAHostWithoutListedComponentsRunning() throws Exception {
        busy = true;
        Intent intent = new Intent(RUN).setData(android.net.Uri.parse("tel:7"));
        ServiceController<BareHost> c = Robolectric.buildService(BareHost.class, intent).create().startCommand(0, 1);
        runUntil(() -> answered.size() > 0);
        // the worker's rounds end and ask the main thread for a stop
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(1, answered.size());
        assertFalse(shadowOf(c.get()).isStoppedBySelf());
    }

    @Test
    public void roundsThatEndedBeforeTheProbeDoNotStopTheService() throws Exception {
        busy = true;
        ServiceController<Host> c = start("tel:6");
        runUntil(() -> replies.size() > 0);
        // an Ask waits for the main thread while the worker ends two more rounds
        runner.submit(new Ask(null));
        for (int i = 0; i < 2; i++) {
            Thread.sleep(100);
            // Each notifyOwner, 100 ms apart, ends another round while the Ask is still pending.
            runner.notifyOwner();
        }
        Thread.sleep(100);
        // Only after this can canFinish agree, so the stop must come from a probe made after this
        // point.
        busy = false;
        runUntil(() -> shadowOf(c.get()).isStoppedBySelf());

        // the Question the Ask starts is answered before the service stops
        assertEquals(2, replies.size());
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
    }

    @Test
    public void answerGoesBackToTheComponentThatAsked() throws Exception {
        busy = true;
        start("tel:5");
        // busy keeps the service alive until both the reply and the answered start call have
        // arrived.
        runUntil(() -> replies.size() > 0 && answered.size() > 0);

        // Exactly one Question was asked, so exactly one reply is expected, carrying Answerer's
        // 42.
        assertEquals(1, replies.size());
        assertEquals(42, replies.get(0).getResult());
        // answered, not finished: a reply does not go to the shared component
        assertEquals(1, answered.size());
    }

    @Test
    public void newBootIsRecordedAndAnnouncedOnce() throws Exception {
        ServiceController<Host> first = start("tel:3");
        runUntil(() -> shadowOf(first.get()).isStoppedBySelf());
        // After the first start, exactly one boot time is stored under the key and field given to
        // initBootTimes.
        long[] times = new ArrayStringCodec(first.get(), ':').readLongs("boot.test", "bootup");
        assertNotNull(times);
        assertEquals(1, times.length);

        ServiceController<Host> second = start("tel:4");
        runUntil(() -> shadowOf(second.get()).isStoppedBySelf());

        // One answered call per start.
        assertEquals(2, answered.size());
        // the boot component hears the new boot once, as a retained broadcast to every component
        assertEquals(1, boots.size());
        // Only one retained call reaches Boot across both starts, and it carries status 3.
        assertEquals(3, boots.get(0).status);
    }

    @Test
    public void refusedIntentStillStopsAndDyingInstanceResends() throws Exception {
        Intent other = new Intent("com.htc.test.OTHER");
        // The OTHER action fails Runner.canHandle, so nothing is answered, but the service still
        // stops itself.
        ServiceController<Host> c = Robolectric.buildService(Host.class, other).create().startCommand(0, 1);
        runUntil(() -> shadowOf(c.get()).isStoppedBySelf());
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
        assertEquals(0, answered.size());

        // A second start on the instance that already stopped itself is expected to issue a new
        // startService with the same intent.
        c.startCommand(0, 2);
        Intent resent = shadowOf(c.get()).getNextStartedService();
        assertEquals("com.htc.test.OTHER", resent.getAction());
    }
}
