/*
 * Runs CommandActivity subclasses under Robolectric. On creation the activity broadcasts a report
 * whose action is CmdInfo.label and which carries a Messenger. A controller can send that
 * Messenger a Bundle naming an activity method, such as finish, to call on the activity. The tests
 * also cover an intent with no action, which finishes without running a command, and a back key
 * the command does not consume, which finishes the activity.
 */
package com.htc.apputil2.cmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.KeyEvent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** A dialog command activity that reports to its controller by broadcast, as the ex.ui ones do. */
@RunWith(RobolectricTestRunner.class)
public class CommandActivityTest {
    static final String REPORT = "com.htc.test.REPORT";

    public static class Dialog extends DialogCmd {
        String ran;
        /**
         * label becomes the report broadcast's action, as reportedMessenger checks.
         */
        @Override public void configure(Context context, CmdInfo info) {
            info.label = REPORT;
            info.tag = context.getPackageName();
        }
        @Override public boolean handleCommand(String command, Bundle extras) {
            // Records the command and the "text" extra, e.g. "onCreate:hello", before the default
            // handling runs.
            ran = command + ":" + extras.getString("text");
            return super.handleCommand(command, extras);
        }
    }

    /** A command activity that leaves the back key to the platform. */
    public static class Plain extends CommandActivity {
        @Override public void configure(Context context, CmdInfo info) {
            info.label = REPORT;
            info.tag = context.getPackageName();
        }
    }

    /**
     * Takes the newest broadcast, checks that it is the onCreate report, and returns the Messenger
     * it carries.
     */
    static Messenger reportedMessenger() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent report = sent.get(sent.size() - 1);
        assertEquals(REPORT, report.getAction());
        assertEquals("onCreate", report.getStringExtra("ACTIVITY_REPORT"));
        return report.getParcelableExtra("Messenger");
    }

    @Test
    public void runsCommandAndFinishesOnFinish() throws Exception {
        Intent intent = new Intent("com.htc.test.SHOW").putExtra("text", "hello");
        ActivityController<Dialog> c = Robolectric.buildActivity(Dialog.class, intent).setup();
        assertEquals("onCreate:hello", c.get().ran);
        assertFalse(c.get().isFinishing());

        Bundle finish = new Bundle();
        // The Bundle travels as Message.obj and names the activity method to call.
        finish.putString("ACTIVITY_METHOD", "finish");
        Message m = Message.obtain();
        m.obj = finish;
        reportedMessenger().send(m);
        // The message is handled on the main looper, so the looper is idled before finishing is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void startWithoutCommandFinishes() {
        // The intent has no action, so the activity finishes at once and handleCommand never
        // records a command.
        ActivityController<Dialog> c = Robolectric.buildActivity(Dialog.class, new Intent()).setup();
        assertTrue(c.get().isFinishing());
        assertEquals(null, c.get().ran);
    }

    @Test
    public void backKeyNotTakenByTheCommandLeavesTheActivity() {
        ActivityController<Plain> c = Robolectric.buildActivity(Plain.class, new Intent("com.htc.test.SHOW")).setup();
        assertFalse(c.get().isFinishing());
        // Both key events are sent because the platform treats back as pressed only when the key
        // is released.
        c.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        c.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(c.get().isFinishing());
    }
}
