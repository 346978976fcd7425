/*
 * Implements a translucent activity used as a command endpoint, plus the static helpers that send
 * commands to it. startCommand reaches dispatchToTarget, which packs the method, flags and an
 * activity code into extras. Depending on configure, it then broadcasts them, starts this class,
 * or posts them to a Messenger found in the extras. On the running side, the lifecycle hooks
 * report events back through the same path and hand commands to the overridable handleCommand,
 * onBackKey, onVisibilityChanged, onSaveState and onDisplayChanged. The static activeInstances
 * list and registerInstance decide which single instance per class is alive; non-alive instances
 * finish and post "recreate" messages through each other instance's handler, using the
 * ACTIVITY_METHOD key that dispatchCommand switches on.
 */
package com.htc.apputil2.cmd;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import com.htc.apputil2.IntentForwarder;
import com.htc.apputil2.ReflectionUtil;
import com.htc.apputil2.TransActivity;
import com.htc.apputil2.WindowState;

import java.util.LinkedList;

public class CommandActivity extends TransActivity
{
    @Override
    public String getLogTag(){
        return "CmdActivity";
    }
    /**
     * Created in getWindowContext when an instance is first created from an action intent;
     * reportEvent wraps it in the Messenger sent to targets.
     */
    private Handler handler;
    /**
     * Flags read from intent extras or saved state and written into every forwarded bundle; its
     * activityId feeds lastActivityId.
     */
    private CmdFlags state2;
    private Messenger messenger;
    /**
     * visible is the last value passed to onVisibilityChanged. recreating marks an instance being
     * replaced, which hides it and excludes it from the alive scans. finishing, set when a finish
     * command arrives, silences reportEvent(String).
     */
    private boolean visible, recreating=false, finishing=false;

    /**
     * Fills the CmdInfo read by dispatchToTarget: label is the broadcast action (empty means no
     * broadcast), tag the target package, message the action for the target intent, and level the
     * ACTIVITY_ID.
     */
    public void configure(Context context, CmdInfo info) { }
    /**
     * Returns true when the command was handled, which makes callers force a visibility update;
     * any exception thrown is swallowed by every caller.
     */
    public boolean handleCommand(String method, Bundle extras) {
        return false;
    }
    public boolean onBackKey(Bundle extras) {
        return false;
    }
    public void onVisibilityChanged(boolean foreground) { }
    public void onSaveState(Bundle outState) { }
    public void onDisplayChanged(boolean inUI) { }

    // command
    public static Throwable startCommand(Context context, Class<?> cls, Bundle extras) {
        // Returns null when the command was sent or handed to the main looper, otherwise the
        // error.
        return sendCommand(context, true, cls, "onCreate", extras);
    }
    public static Throwable startCommand(Context context, Class<?> cls, String method, Bundle extras) {
        return sendCommand(context, true, cls, method, extras);
    }

    // ** over ride **
    @Override
    public String toString() {
        final String superDesc = super.toString();
        final StringBuilder desc = new StringBuilder();
        // Instances that are not alive are marked with a "hidden." prefix.
        if(!setupTranslucentWindow())
            desc.append("hidden.");
        if(superDesc!=null)
            desc.append(superDesc);
        if(state2!=null) {
            desc.append(':');
            desc.append(state2);
        }
        return desc.toString();
    }

    @Override
    public boolean beforeCreate(Intent intent, Bundle savedInstanceState, Throwable caller) {
        // Registration runs before anything else so alive is settled before afterCreate and the
        // other hooks test setupTranslucentWindow.
        registerInstance(savedInstanceState);
        return true;
    }

    @Override
    public void afterCreate(Intent intent, Bundle savedInstanceState, Throwable caller) {
        if(setupTranslucentWindow()) {
            // When saved state is restored here, restoreState has already destroyed or recreated
            // this activity, so creation stops.
            if(restoreState(true, savedInstanceState))
                return;

            if(hasIntentAction(intent)) {
                if(state2==null)
                    state2 = new CmdFlags();
                state2.readFrom(intent.getExtras());
                // The handler must exist before reportEvent so the onCreate report can carry a
                // Messenger for replies.
                getWindowContext();
                reportEvent(intent, "onCreate");

                Bundle extraBundle = intent.getExtras();
                // The intent extras are copied before the Messenger is added, so the intent's own
                // bundle is left unchanged.
                if(messenger!=null) {
                    if(extraBundle==null)
                        extraBundle = new Bundle();
                    else
                        extraBundle = new Bundle(extraBundle);
                    extraBundle.putParcelable("Messenger", messenger);
                }

                try {
                    handleCommand("onCreate", extraBundle);
                } catch(Throwable e) { }
            } else {
                // An intent without an action carries no command, so the activity closes.
                finish();
                if(isLogEnabled())
                    Log.w(getLogTag(), "Actiy create failure: " + intent);
            }
        } else {
            // A non-alive instance duplicates a live one of the same class; it finishes and asks
            // the others to recreate.
            recreateOthers();
        }
    }

    @Override
    public boolean beforeNewIntent(Intent intent, Throwable caller) {
        if(setupTranslucentWindow()) {
            // A window already ending refuses further intents and closes instead.
            if(getState() == WindowState.ENDING) {
                finish();
                Log.w(getLogTag(), "receive new intent after ui closed");
            } else {
                if(state2==null)
                    state2 = new CmdFlags();
                state2.readFrom(intent.getExtras());

                reportEvent(intent, "onNewIntent");

                boolean handled = false;
                try {
                    handled = handleCommand("onNewIntent", intent.getExtras());
                } catch(Throwable e) { }
                if(handled) {
                    updateVisibility(true);
                }
            }
        }
        return true;
    }

    @Override
    public boolean beforeSaveState(Bundle outState, Throwable caller) {
        if(setupTranslucentWindow())
            saveState(outState);
        return true;
    }

    @Override
    public boolean beforeRestoreState(Bundle savedInstanceState, Throwable caller) {
        if(setupTranslucentWindow())
            restoreState(false, savedInstanceState);
        return true;
    }

    @Override
    public boolean beforeResume(Throwable caller) {
        if(setupTranslucentWindow())
            updateVisibility(false);
        return true;
    }

    @Override
    public boolean beforeKeyEvent(KeyEvent e, Throwable caller) {
        // Only the back key is routed to onBackKey; its result is returned, and an exception
        // counts as not handled.
        if(setupTranslucentWindow() && (e.getKeyCode()==KeyEvent.KEYCODE_BACK)) {
            // backkey
            boolean handled = false;
            Bundle bundle = new Bundle();
            bundle.putString("reason", "backkey");
            try {
                handled = onBackKey(bundle);
            } catch(Throwable ex) {}
            return handled;
        }
        return false;
    }
    
    @Override
    public boolean beforePause(Throwable caller) {
        if(setupTranslucentWindow())
            updateVisibility(false);
        return true;
    }

    @Override
    public boolean beforeStop(Throwable caller) {
        if(setupTranslucentWindow())
            updateVisibility(false);

        // notice display off
        try {
            // Runs on every stop, alive or not; beforeDestroy sends the matching
            // onDisplayChanged(true).
            onDisplayChanged(false);
        } catch(Throwable e) { }

        return true;
    }

    @Override
    public boolean beforeFinish(Throwable caller) {
        if(setupTranslucentWindow()) {
            reportEvent("finish");
            updateVisibility(false);
        }
        return true;
    }

    @Override
    public boolean beforeDestroy(Throwable caller) {
        if(setupTranslucentWindow()) {
            reportEvent("onDestroy");
            updateVisibility(false);
            // Clears this class's entries from activeInstances so later instances of it can become
            // alive.
            removeDestroyed();
        }

        // notice display on
        try {
            onDisplayChanged(true);
        } catch(Throwable e) { }

        return true;
    }

    // function
    private void getWindowContext() {
        if(handler==null) {
            handler = new CmdHandler(CommandActivity.this);
        }
    }

    /**
     * The window shows only while the state is IN_DISPLAY and no recreate is pending.
     * onVisibilityChanged runs only when visibility changes, or again on forceUpdate while shown.
     * `visible` is updated even if onVisibilityChanged throws.
     */
    private void updateVisibility(boolean forceUpdate) {
        final boolean willVisible;
        if(!recreating && getState()==WindowState.IN_DISPLAY)
            willVisible = true;
        else
            willVisible = false;

        final boolean showWin;
        if(willVisible)
            showWin = getState()==WindowState.IN_DISPLAY;
        else
            showWin = willVisible;

        // Example: when visible is already true in IN_DISPLAY, a plain resume does nothing, while
        // a handled command passes forceUpdate and shows again.
        if((visible!=showWin) || (showWin && forceUpdate)) {
            try {
                onVisibilityChanged(showWin);
            } catch(Throwable e) {
                Log.e(getLogTag(), "fail to " + (showWin?"show":"hide")+" ("+this.toString()+')', e);
            }
            visible = showWin;
        }
    }

    private void saveState(Bundle outState) {
        try {
            // Subclass state is saved even when there are no flags; the flags are written only
            // when state2 exists.
            onSaveState(outState);
        } catch(Throwable ex) { }

        // save flag
        if(state2==null)
            return;
        state2.writeTo(outState);
    }

    private boolean restoreState(boolean create, Bundle savedInstanceState) {
        if(savedInstanceState==null)
            return false;

        boolean recreated = false;
        // Only an instance without flags yet is restored; one that already has flags returns false
        // and keeps running.
        if(state2==null) {
            if(state2==null)
                 state2 = new CmdFlags();
            state2.readFrom(savedInstanceState);

            recreated = true;
            recreating = true;
            // Recording the restored id lets registerInstance of a following restore treat that
            // instance as not alive.
            lastActivityId = state2.activityId;

            boolean recreateEx = false;
            try {
                CmdInfo cmd = new CmdInfo();
                configure(getBaseContext(), cmd);
                // A non-empty label, or a configure that throws, selects recreation through a
                // dispatched "recreate" command.
                recreateEx = !TextUtils.isEmpty(cmd.label);
            } catch(Throwable e) {
                recreateEx = true;
            }

            if(recreateEx) {
                // keep extras
                Bundle forwardExtra;
                // On create the whole saved bundle is forwarded, so destroyActivity need not save
                // again; otherwise destroyActivity writes fresh state into an empty bundle.
                if(create) {
                    forwardExtra = new Bundle(savedInstanceState);
                    destroyActivity(null);
                } else {
                    forwardExtra = new Bundle();
                    destroyActivity(forwardExtra);
                }
                try {
                    dispatchToTarget(getBaseContext(), false, "recreate", null, forwardExtra, new Throwable("call stack"));
                } catch(Throwable e) { }
            } else {
                // keep window
                destroyActivity(null);

                try {
                    // Without a label the subclass receives the saved state directly as a
                    // "recreate" command.
                    handleCommand("recreate", savedInstanceState);
                } catch(Throwable e) { }
            }
        }
        return recreated;
    }

    /**
     * Static, so it is shared by every instance of every subclass. registerInstance clears it on a
     * fresh create; restoreState and destroyActivity set it from the flags.
     */
    public static Integer lastActivityId = null;
    void dispatchCommand(int msgId, int arg1, int arg2, Bundle extras) {
        // An empty or missing ACTIVITY_METHOD falls through to handleCommand as "onNewIntent".
        final String method = (extras!=null)?(extras.getString("ACTIVITY_METHOD")):(null);
        if(TextUtils.equals(method, "finish")) {
            // Set before finishing so reportEvent(String) sends no finish or onDestroy report for
            // a finish the target asked for.
            finishing = true;
            super.finish();
        } else if(TextUtils.equals(method, "dispatchKeyEvent")) {
            try {
                onBackKey(extras);
            } catch(Throwable e) {}
        } else if(TextUtils.equals(method, "recreate")) {
            // recreate
            Bundle forwardExtra = new Bundle();
            // The current state is saved into the forwarded bundle before this instance is
            // destroyed, so the new activity receives it with the "recreate" command.
            destroyActivity(forwardExtra);
            try {
                dispatchToTarget(getBaseContext(), false, "recreate", null, forwardExtra, new Throwable("call stack"));
            } catch(Throwable e) { }
        } else {
            // handle command
            final String commandName;
            if(TextUtils.isEmpty(method))
                commandName = "onNewIntent";
            else
                commandName = method;

            boolean handled = false;
            try {
                handled = handleCommand(commandName, extras);
            } catch(Throwable e) { }
            if(handled)
                updateVisibility(true);
        }
    }

    private void reportEvent(Intent intent, String report) {
        // No report is sent while ending, while being recreated or before any flags were read.
        if(getState()==WindowState.ENDING)
            return;
        if(recreating)
            return;
        if(state2==null)
            return;
        // The Messenger is built once from the handler and reused, so targets can send messages
        // back to this instance.
        if((messenger==null) && (handler!=null))
            messenger = new Messenger(handler);

        Bundle bundle = null;
        if(messenger!=null) {
            bundle = new Bundle();
            bundle.putParcelable("Messenger", messenger);
        }

        try {
            dispatchToTarget(getBaseContext(), false, null, report, bundle, new Throwable("call stack"));
        } catch(Throwable e) { }
    }
    /**
     * Reports without a Messenger; null method plus report "finish" or "onDestroy" makes
     * dispatchToTarget use activity code 5.
     */
    private void reportEvent(String report) {
        if(finishing || (state2==null))
            return;

        try {
            dispatchToTarget(getBaseContext(), false, null, report, null, new Throwable("call stack"));
        } catch(Throwable e) { }
    }

    private static Throwable sendCommand(Context context, boolean onNewActivity, Class<?> cls, String method, Bundle extras) {
        Throwable caller = null;
        // Errors are returned rather than thrown, including a cls that is not a CommandActivity
        // subclass.
        if((context==null) || (cls==null) || !CommandActivity.class.isAssignableFrom(cls)) {
            caller = new IllegalArgumentException("not support: " + cls);
        } else if(Looper.myLooper()!=null) {
            try {
                // A new instance is built only to call configure and supply its class; it never
                // becomes a running activity.
                CommandActivity instance = (CommandActivity) ReflectionUtil.instantiate(cls);
                instance.dispatchToTarget(context, onNewActivity, method, null, extras, new Throwable("call stack"));
            } catch(Throwable e) {
                caller = e;
            }
        } else {
            // Without a Looper on this thread the dispatch runs later on the main looper, so null
            // is returned and errors there are not reported here.
            new CmdForwarder(Looper.getMainLooper(), context, onNewActivity, cls, method, extras, new Throwable("call stack")).sendEmptyMessage(0);
        }
        return caller;
    }

    private void reportCommand(String target, String method, Bundle extras, Throwable callback) { }

    final void dispatchToTarget(Context context, boolean onNewActivity, String method, String report, Bundle extras, Throwable callback) {
        final CmdInfo cmd = new CmdInfo();
        configure(context, cmd);

        // The caller's bundle is copied so the routing keys added below never change it.
        final Bundle forwardExtra;
        if(extras!=null)
            forwardExtra = new Bundle(extras);
        else
            forwardExtra = new Bundle();

        // intent
        if(cmd.message!=null)
            forwardExtra.putString("setAction", cmd.message);
        forwardExtra.putString("setPackage", context.getPackageName());
        forwardExtra.putString("setClassName", getClass().getName());

        // flag
        if(state2!=null)
            state2.writeTo(forwardExtra);

        forwardExtra.putInt("ACTIVITY_ID", cmd.level);
        if(method!=null)
            forwardExtra.putString("ACTIVITY_METHOD", method);
        if(report!=null)
            forwardExtra.putString("ACTIVITY_REPORT", report);

        // Activity codes: 1 starts an activity (onCreate on a new activity, or recreate), 3 is a
        // dispatchKeyEvent command, 4 any other command, 2 an onCreate, onNewIntent or
        // onRestoreInstanceState report, 5 a finish or onDestroy report, 0 any other report.
        int activityFlag = 0;
        if((onNewActivity && TextUtils.equals(method, "onCreate"))
        || (TextUtils.equals(method, "recreate"))) {
            // A setFlags value from the caller wins; otherwise the new activity gets NEW_TASK and
            // EXCLUDE_FROM_RECENTS.
            forwardExtra.putInt("setFlags", forwardExtra.containsKey("setFlags") ? forwardExtra.getInt("setFlags") : (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS));
            activityFlag = 1;
        } else {
            if(report==null) {
                if(TextUtils.equals(method, "dispatchKeyEvent"))
                    activityFlag = 3;
                else
                    activityFlag = 4;
            } else if(TextUtils.equals(report, "onCreate") || TextUtils.equals(report, "onNewIntent") || TextUtils.equals(report, "onRestoreInstanceState")) {
                activityFlag = 2;
            } else if(TextUtils.equals(report, "finish") || TextUtils.equals(report, "onDestroy")) {
                activityFlag = 5;
            }
        }
        forwardExtra.putString("path", "activity");
        forwardExtra.putInt("activity", activityFlag);

        Throwable e = null;
        // A label routes everything as a broadcast to the tag package. Without one, only
        // onNewActivity calls send anything: code 1 starts this class, other codes need a
        // Messenger in the extras. With neither a label nor onNewActivity, nothing is sent and no
        // error results.
        if(!TextUtils.isEmpty(cmd.label)) {
            IntentForwarder forwarder = null;
            try {
                final Intent forwardIntent = new Intent();
                forwardIntent.setAction(cmd.label);
                forwardIntent.setPackage(cmd.tag);
                forwardIntent.putExtras(forwardExtra);
                forwarder = new IntentForwarder(0, forwardIntent, 2);
            } catch(Throwable er) {
                e = er;
            }
            if(forwarder!=null) {
                reportCommand(cmd.tag, method, forwardExtra, callback);
                e = forwarder.sendBroadcast(context, null, false);
            }
        } else if(onNewActivity) {
            switch(activityFlag) {
            case 1:
            case 6:
                reportCommand(getClass().getCanonicalName(), method, forwardExtra, callback);
                e = IntentForwarder.startComponent(context, getClass(), cmd.message, forwardExtra);
                break;
            default:
                Messenger forwarderMessenger = null;
                try {
                    forwarderMessenger = (Messenger)forwardExtra.getParcelable("Messenger");
                    if(forwarderMessenger!=null) {
                        android.os.Message m = android.os.Message.obtain();
                        m.obj = forwardExtra;
                        reportCommand(getClass().getCanonicalName(), method, forwardExtra, callback);
                        forwarderMessenger.send(m);
                    }
                } catch(Throwable ex) {
                    forwarderMessenger = null;
                }

                if(forwarderMessenger==null) {
                    UnsupportedOperationException er = new UnsupportedOperationException("send command without using forwarder would lead to activity onCreate when activity not existed");
                    if(callback!=null)
                        er.setStackTrace(callback.getStackTrace());
                    e = er;
                }
                break;
            }
        }

        // Failures propagate unchecked; the internal callers wrap the call in try/catch, while
        // sendCommand returns the error.
        if(e!=null)
            throw sneakyThrow(e);
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // msg
    private boolean hasIntentAction(Intent intent) {
        return (intent!=null) && !TextUtils.isEmpty(intent.getAction());
    }



    // activity counter
    private boolean alive;
    @SuppressWarnings("unchecked")
    private void registerInstance(Bundle savedInstanceState) {
        if(activeInstances==null)
            activeInstances = new LinkedList<CommandActivity>();
        activeInstances.add(CommandActivity.this);
        alive = true;

        // On a fresh create, this instance is alive only if it is the first non-recreating,
        // non-ending instance of its class in the list. Example: a live A is followed by a new B,
        // so the scan meets A first and B is not alive.
        if(savedInstanceState==null) {
            lastActivityId = null;

            @SuppressWarnings("rawtypes")
            final Class expectClass = getClass();
            for(int index=0; alive&&(index<activeInstances.size()); ++index) {
                final CommandActivity instance = activeInstances.get(index);
                if((instance==null) || (instance.getClass()!=expectClass))
                    continue;
                if(instance.recreating)
                    continue;
                if(instance.getState()!=WindowState.ENDING) {
                    alive = (instance==CommandActivity.this);
                    // Ends the scan at the first such instance.
                    index = activeInstances.size();
                }
            }
        } else if((lastActivityId!=null) && savedInstanceState.containsKey("ACTIVITY_ID")) {
            alive = false;
        }
    }
    private boolean setupTranslucentWindow() {
        return alive;
    }
    /**
     * Static list shared by every subclass, in registration order; created on the first
     * registration.
     */
    public static LinkedList<CommandActivity> activeInstances;
    private void recreateOthers() {
        // Marked first so this instance is hidden and is itself skipped by the loop below.
        recreating = true;
        finish();

        if(activeInstances==null)
            return;

        @SuppressWarnings("rawtypes")
        final Class expectClass = getClass();
        for(int index=0; index<activeInstances.size(); ++index) {
            final CommandActivity instance = activeInstances.get(index);
            if((instance==null) || (instance.getClass()!=expectClass))
                continue;
            if(instance.recreating)
                continue;
            if(instance.handler==null)
                continue;
            // Set before posting so each other instance is asked only once and drops out of alive
            // scans; instances without a handler are skipped.
            instance.recreating = true;
            Bundle extra = new Bundle();
            extra.putString("ACTIVITY_METHOD", "recreate");
            Message m = instance.handler.obtainMessage(0, extra);
            instance.handler.sendMessage(m);
        }
    }

    private void destroyActivity(Bundle restoreInstanceTo) {
        // An id already recorded is kept, so the first destroyed instance's id wins.
        if(lastActivityId==null) {
            if(state2!=null)
                lastActivityId = state2.activityId;
        }
        if(restoreInstanceTo!=null)
            saveState(restoreInstanceTo);

        finish();
        // Reports onDestroy unless a finish command already set finishing.
        reportEvent("onDestroy");

        removeDestroyed();
    }

    private void removeDestroyed() {
        if(activeInstances==null)
            return;

        @SuppressWarnings("rawtypes")
        final Class ownerClass = getClass();
        for(int index=0; index<activeInstances.size(); index++) {
            final CommandActivity instance = activeInstances.get(index);
            // Removes null entries and every entry of this class, not just this instance; index is
            // stepped back so the element shifted into the freed slot is not skipped.
            if((instance!=null) && (instance.getClass()!=ownerClass))
                continue;
            activeInstances.remove(index);
            index--;
        }
    }
}
