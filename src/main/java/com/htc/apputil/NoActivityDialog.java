/*
 * Hosts the dialogs that other code asks for through startDialog and closeDialog, in a translucent
 * activity that swallows touches. Each request arrives as an intent extra or from saved state, is
 * chosen in pickRequest, gets a sequence number and is appended to queue, and a MSG_QUEUE message
 * is posted to the handler. processQueue drops superseded entries. updateDisplay, only while
 * resumed and not finished, dismisses the head dialog and shows the next one, and the activity
 * finishes when nothing is left to show. Subclasses supply the dialogs and react through public
 * hooks such as createDialog, showDialogRequest and dismissRequest.
 */
package com.htc.apputil;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.Window;

import com.htc.mobiledata.MobileDataService;

import java.util.LinkedList;

public class NoActivityDialog extends Activity {

    /**
     * Key of the whole parcelled request, used both in launch intents and in the saved instance
     * state; the four keys below carry the same fields one by one when a request is forwarded by
     * broadcast, and parseRequest reads them back.
     */
    private static final String EXT_DIALOG_REQUEST = "dlgRequest";
    private static final String EXT_MULTI_USER = "dlgMultiUser";
    private static final String EXT_ENABLED = "dlgEnable";
    private static final String EXT_TIME = "dlgTime";
    private static final String EXT_PARAM = "dlgParam";

    /**
     * MSG_QUEUE is posted, with the log prefix as the message object, by each enqueue made before
     * finishing; pending MSG_USER_PRESENT messages are removed whenever the user-present receiver
     * is unregistered.
     */
    private static final int MSG_QUEUE = 1;
    private static final int MSG_USER_PRESENT = 3;

    /**
     * Registered in handlePause only when shouldWaitUserPresent() is true and a shown dialog is
     * open; handleResume and handleDestroy unregister it and reset it to null.
     */
    private BroadcastReceiver userPresentReceiver = null;

    /**
     * Created lazily by getHandler, so it stays null until the first request is queued before
     * finishing.
     */
    Handler handler;

    /**
     * One letter per lifecycle or dialog step, logged whole at destroy: N/n create without or with
     * saved state, I/i new intent, R resume, P pause, M save state, L user leave, B back, s/S
     * show, h/H dismiss, d/D remove and c/C create dialog (lower case in fragment mode), T/t for
     * entries dropped by processQueue (preceded by the count when above one), and the finish code.
     */
    StringBuilder history;

    /**
     * Resolved once in handleCreate from getLogTag(), falling back to "Dlg"; every Log call of an
     * instance uses it.
     */
    String logTag;

    /**
     * Holds DialogInfo entries in arrival order; the head is the request on screen once its
     * closing flag is set, and entries with no request are markers that close the shown request
     * with the same seqNo.
     */
    private LinkedList queue;

    /**
     * Source of seqNo for new entries; pickRequest keeps it at 1 or above.
     */
    private int requestCounter;
    /**
     * Only filled in fragment mode, where notifyCancel calls it; with managed dialogs the listener
     * is set directly on the Dialog.
     */
    private DialogInterface.OnCancelListener cancelListener;

    /**
     * True between handleResume and saveRequestState; updateDisplay shows or dismisses dialogs
     * only while this is true and finished is false.
     */
    boolean resumed;
    /**
     * Set once by finishWithCode before the platform finish; afterwards enqueueRequest posts no
     * messages and notifyCancel does nothing.
     */
    boolean finished;
    /**
     * Captured by applyTheme so that recreateIfNeeded can detect a font-scale or theme change on a
     * later resume.
     */
    private float fontScale = 0.0f;
    private int themeResId = 0;

    private int sdkVersion;
    /**
     * The single fragment dialog on screen in fragment mode; cleared after a successful dismiss,
     * when the fragment reports it is no longer available, and after every dismissal made by
     * updateDisplay or handleDestroy.
     */
    private ExtDialogFragment fragment;

    // accessors used by the helper classes of this package
    static int queueHeadCopy(NoActivityDialog owner, String prefix) {
        return owner.queueHeadCopy(prefix);
    }

    /**
     * Forwards to enqueueRequest: appends the entry, posts MSG_QUEUE unless finished, and returns
     * the queue size from before the push.
     */
    static int recordDestroy(NoActivityDialog owner, String prefix, DialogInfo request) {
        return owner.enqueueRequest(prefix, request);
    }

    static Dialog createDialogSafely(NoActivityDialog owner, String prefix, int dialogType, Bundle params) {
        return owner.createDialogSafely(prefix, dialogType, params);
    }

    /**
     * Forwards to buildPrefix, not to the instance buildLogMessage, so the result has no
     * dialog-type part.
     */
    static StringBuilder buildLogMessage(NoActivityDialog owner, String tag, int maxLog) {
        return owner.buildPrefix(tag, maxLog);
    }

    /**
     * A null code goes through queueHeadCopy instead of finishing at once; see the instance
     * finishWithCode.
     */
    static void finishWithCode(NoActivityDialog owner, Character code) {
        owner.finishWithCode(code);
    }

    static void notifyCancel(NoActivityDialog owner, String prefix, DialogInterface dialog) {
        owner.notifyCancel(prefix, dialog);
    }

    static void appendQueue(NoActivityDialog owner, StringBuilder msg, int max) {
        owner.appendQueue(msg, max);
    }

    static boolean processQueue(NoActivityDialog owner, String prefix, boolean showWarning) {
        return owner.processQueue(prefix, showWarning);
    }

    static Boolean updateDisplay(NoActivityDialog owner, String prefix, boolean critical) {
        return owner.updateDisplay(prefix, critical);
    }

    /**
     * The default creates nothing; a null result makes createDialogSafely queue a close marker for
     * the shown head, or finish the activity when nothing is shown.
     */
    public Dialog createDialog(Context context, int dialogId, Bundle params) {
        return null;
    }

    public void prepareDialog(int dialogId, Dialog dialog) {
        // do nothing
    }

    /**
     * Called by tryShowDialog while the head dialog is shown and open: from handlePause with the
     * last argument false, and from handleUserLeave with it true.
     */
    public void showDialogRequest(int dialogId, Bundle params, boolean dialogClosing) {
        // do nothing
    }

    @Override
    public void finish() {
        // Does not finish at once: with a shown dialog at the head of queue it queues a close
        // marker for it, and only otherwise finishes with code 'f'.
        finishWithCode((Character) null);
    }

    /**
     * Reached through finishRequest at most once per queue entry, with a null error after
     * updateDisplay dismisses that entry's dialog; onCreate calls it with type 0 and FALSE when it
     * finds no request.
     */
    public void dismissRequest(int dialogId, Boolean error) {
        // do nothing
    }

    /**
     * Returning true makes handlePause register a receiver for ACTION_USER_PRESENT while a shown
     * dialog is open.
     */
    public boolean shouldWaitUserPresent() {
        return false;
    }

    public void onPostDisplay() {
        //do nothing
    }

    /**
     * Chooses, throughout this class, between one ExtDialogFragment and the platform's managed
     * dialogs (showDialog, dismissDialog, removeDialog).
     */
    public boolean useFragmentDialogs() {
        return true;
    }

    /**
     * resolveLogTag reads this during create, while logTag is still null, so the default result
     * falls back to "Dlg"; an override may return its own tag.
     */
    public String getLogTag() {
        return logTag;
    }

    /**
     * set cancel listener
     *
     * @param dialog the dialog to apply the listener to
     * @param listener the cancel listener
     */
    public void setCancelListener(Dialog dialog, DialogInterface.OnCancelListener listener) {
        applyCancelListener(dialog, listener);
    }

    /**
     * A constant false, so every isDebug()-guarded log in this class is skipped; calls from this
     * class always reach this static constant.
     */
    public static final boolean isDebug() {
        return false;
    }

    public com.htc.lib1.cc.widget.an createHelper() {
        return new com.htc.lib1.cc.widget.an(this);
    }

    public final DialogInterface.OnClickListener createClickListener() {
        return new ClickListener(this);
    }

    public final DialogInterface.OnCancelListener createCancelListener() {
        return new CancelListener(this);
    }

    /**
     * Sends a request to show dialogClass, either by starting the activity or by forwarding it;
     * returns true unless the start or broadcast failed. An empty errPrefix is replaced by a
     * generated "Fail to start dialog:" text.
     */
    public static final boolean startDialog(Context context, Class dialogClass, Bundle params,
            String errPrefix) {
        return requestDialog(context, dialogClass, true, params, errPrefix);
    }

    /**
     * Same path as startDialog, but the request has enabled false and no parameters.
     */
    public static final boolean closeDialog(Context context, Class dialogClass, String errPrefix) {
        return requestDialog(context, dialogClass, false, null, errPrefix);
    }

    /**
     * send service request
     *
     * @param event the event type
     * @param brief the brief
     * @param detail the detail
     * @param errPrefix the error message prefix
     */
    public void sendServiceRequest(int event, String brief, Parcelable detail, String errPrefix) {
        // Builds an explicit intent for MobileDataService in this package; brief and detail are
        // added only when non-null, and a failed start is logged only when errPrefix is given.
        Context myContext = getBaseContext();
        Intent intent = new Intent();
        intent.setAction("com.htc.mobiledata.intent.REQUEST");
        intent.setPackage(myContext.getPackageName());
        intent.setClass(myContext, MobileDataService.class);
        intent.putExtra("event", event);
        if (brief != null) {
            intent.putExtra("brief", brief);
        }
        if (detail != null) {
            intent.putExtra("detail", detail);
        }
        try {
            myContext.startService(intent);
        } catch (Throwable err) {
            if (errPrefix != null) {
                Log.d(errPrefix, "fail to start service", err);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null means the platform restores none of its own saved state (views, managed
        // dialogs, fragments); the only state recovered is the request that saveRequestState
        // stored, which handleCreate reads from the real bundle.
        super.onCreate(null);      // intentionally passing null
        handleCreate(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (isDebug()) {
            Log.d(logTag, buildPrefix("onConfigChange", 3).toString());
        }
        super.onConfigurationChanged(newConfig);
        applyConfigChange();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being shown.
        boolean ret = false;      // do nothing
        if (isDebug()) {
            Log.d(logTag, buildPrefix("onOptionsMenu", 1).toString());
        }
        return ret;
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        // Returning false without calling super means no panel menu is created for any feature.
        boolean ret = false;      // do nothing
        if (isDebug()) {
            StringBuilder buf = buildPrefix("onPanelMenu", 1).append(": ").append(featureId);
            Log.d(logTag, buf.toString());
        }
        return ret;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The request is taken from the new intent before the platform callback runs; getIntent()
        // is not updated here.
        handleNewIntent(intent);
        super.onNewIntent(intent);
    }

    @Override
    protected void onResume() {
        // super.onResume() is called from inside handleResume, after the queue has been processed
        // and displayed.
        handleResume();
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        return createDialogForId(id, args);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Only the subclass hook runs; the platform default is not called.
        prepareDialog(id, dialog);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (isDebug()) {
            StringBuilder buf = buildPrefix("onFocusChanged", 1).append(": ").append(hasFocus ? '+' : '-');
            Log.d(logTag, buf.toString());
        }
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (isDebug()) {
            StringBuilder buf = buildPrefix("touchEvent", 1).append(": ").append(event);
            Log.d(logTag, buf.toString());
        }
        // Returns true without calling super, so touch events reaching this activity's own window
        // are consumed and reach no view.
        return true;
    }

    @Override
    public void onOptionsMenuClosed(Menu menu) {
        if (isDebug()) {
            Log.d(logTag, buildPrefix("onOptionsClosed", 1).toString());
        }
        super.onOptionsMenuClosed(menu);
    }

    @Override
    public void onPanelClosed(int featureId, Menu menu) {
        if (isDebug()) {
            StringBuilder buf = buildPrefix("onPanelClosed", 1).append(": ").append(featureId);
            Log.d(logTag, buf.toString());
        }
        super.onPanelClosed(featureId, menu);
    }

    @Override
    public void onBackPressed() {
        // handleBack only records and logs; the platform back handling still runs afterwards.
        handleBack();
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        handlePause();
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // saveRequestState calls super itself, after storing the request.
        saveRequestState(outState);
    }

    @Override
    protected void onStop() {
        if (isDebug()) {
            Log.d(logTag, buildPrefix("onStop", 3).toString());
        }
        super.onStop();
    }

    @Override
    protected void onUserLeaveHint() {
        handleUserLeave();
        super.onUserLeaveHint();
    }

    @Override
    protected void onDestroy() {
        // handleDestroy may restart this activity for a request not yet shown, and dismisses the
        // open dialog, before the platform destroy runs.
        handleDestroy();
        super.onDestroy();
    }

    /**
     * append queue chain to message
     *
     * @param msg  a message builder
     * @param max the maximun entry to log
     */
    private void appendQueue(StringBuilder msg, int max) {
        // Example: five entries and max 3 give "e0 -> e1 -> e2 -> ...*2..."; max 1 gives only the
        // head, with no count of the rest; a null or empty queue appends "null", and max 0 or less
        // appends nothing.
        if (max > 0) {
            int size = (queue == null ? 0 : queue.size());
            if (size > 0) {
                msg.append(String.valueOf(queue.get(0)));
                if (max > 1) {
                    int i;
                    for (i = 1; i < Math.min(size, max); i++) {
                        msg.append(" -> ").append(String.valueOf(queue.get(i)));
                    }

                    if (i < size) {
                        msg.append(" -> ...")
                        .append('*')
                        .append(size - i)
                        .append("...");
                    }
                }
            } else {
                msg.append((Object) null);
            }

        }
    }

    /**
     * show dialog with specified type
     *
     * @param seqNo the request sequence number
     * @param dialogType the dialog type
     * @param params the bundle to start the dialog
     */
    private void showDialogWithId(int seqNo, int dialogType, Bundle params) {
        // Fragment mode creates a new ExtDialogFragment tagged with this class's simple name and
        // replaces the reference in fragment; otherwise the platform's showDialog leads back to
        // onCreateDialog and so to createDialogSafely.
        if (useFragmentDialogs()) {
            history.append('s');
            fragment = new ExtDialogFragment(this);
            fragment.show2(getFragmentManager(), getClass().getSimpleName(), dialogType, seqNo, params);
        } else {
            history.append('S');
            showDialog(dialogType, params);
        }
    }

    private StringBuilder buildLogMessage(String prefix, int dialogType, int maxLog) {
        StringBuilder buf = buildPrefix(prefix, 0);
        buf.append(" -:").append(dialogType);
        if (maxLog > 0) {
            buf.append(" ref ");
            appendQueue(buf, maxLog);
        }
        return buf;
    }

    /**
     * Any throwable from the subclass createDialog is caught and only logged. When no dialog
     * results, queueHeadCopy either appends a close marker for the shown head, and the log shows
     * 'q' with the size before the push, or finishes the activity and the log shows q-1.
     */
    private Dialog createDialogSafely(String prefix, int dialogType, Bundle params) {
        StringBuilder buf = buildLogMessage(prefix, dialogType, 1);
        Dialog dialog = null;
        Throwable err = null;
        try {
            dialog = this.createDialog(this, dialogType, params);
        } catch (Throwable e) {
            err = e;
        }
        if (dialog != null) {
            buf.append(" => ").append(dialog);
        } else {
            int head = queueHeadCopy(prefix);
            buf.append('q')
               .append(head);
        }
        Log.d(logTag, buf.toString(), err);
        return dialog;
    }

    /**
     * In fragment mode there is only one dialog, so dialogType serves just the log; if dismiss
     * throws, fragment keeps its reference. removeDialogById does the same, so after a successful
     * dismiss it finds fragment null and does nothing.
     */
    private void dismissDialogById(int dialogType) {
        if (useFragmentDialogs()) {
            history.append('h');
            if (fragment != null) {
                if (!fragment.noLongerAvail) {
                    try {
                        fragment.dismiss();
                        fragment = null;
                    } catch (Throwable err) {
                        Log.d(logTag, buildLogMessage("dismiss", dialogType, 1).toString(), err);
                    }
                } else {
                    fragment = null;
                }
            }
        } else {
            // Managed mode: dismissDialog hides the dialog while the platform keeps it for reuse;
            // the removeDialog in removeDialogById also discards it.
            history.append('H');
            dismissDialog(dialogType);
        }
    }

    private void removeDialogById(int dialogType) {
        if (useFragmentDialogs()) {
            history.append('d');
            if (fragment != null) {
                if (!fragment.noLongerAvail) {
                    try {
                        fragment.dismiss();
                        fragment = null;
                    } catch (Throwable err) {
                        Log.d(logTag, buildLogMessage("remove", dialogType, 1).toString(), err);
                    }
                } else {
                    fragment = null;
                }
            }
        } else {
            history.append('D');
            removeDialog(dialogType);
        }
    }

    private static String getSimpleClassName(Class cls) {
        // The static paths have no instance log tag, so the requested class, or this class when it
        // is null, names the log.
        return ((cls == null ? NoActivityDialog.class : cls).getSimpleName());
    }

    private static boolean requestDialog(Context context, Class item, boolean enabled,
            Bundle params, String errPrefix) {

        boolean ret = false;
        Throwable err = null;

        String errMsg = null;
        StringBuilder buf = new StringBuilder();
        // The log prefix is built before validation so every failure below carries it; with no
        // errPrefix it reads "Fail to start dialog: " or "Fail to close dialog: ".
        if (TextUtils.isEmpty(errPrefix)) {
            buf.append("Fail to ").append(enabled ? "start" : "close").append(" dialog:");
        } else {
            buf.append(errPrefix);
        }
        buf.append(' ');

        // Only a non-null context and a class that is NoActivityDialog or a subclass go on;
        // otherwise the first failing check, in the order context, class, type, picks the error
        // text.
        if (context != null && item != null && NoActivityDialog.class.isAssignableFrom(item)) {
            int currentapiVersion = Build.VERSION.SDK_INT;
            long time = 0;
            boolean result = false;
            try {
                // This stamp later decides in pickRequest whether an intent request is newer than
                // a saved one; result stays false only if reading the clock throws.
                time = SystemClock.elapsedRealtime();
                result = true;
            } catch (Throwable e) {
                err = e;
            }

            if (result) {
                Boolean multiUser = null;
                try {
                    // A failing or null answer counts as single-user, which sends the request down
                    // the direct activity start in startDialogActivity.
                    multiUser = new MultiUserHelper(context).hasMultipleUsers();
                } catch (Throwable e) {
                    err = e;
                }

                NoActivityDialog$ExtDialogRequest req = new NoActivityDialog$ExtDialogRequest();
                req.multiUser = (multiUser == null ? false : multiUser.booleanValue());
                req.enabled = enabled;
                req.time = time;
                req.params = params;

                buf.append(item.getCanonicalName());

                // The error prefix passed on ends with the class's canonical name, and the return
                // value is whatever startDialogActivity reports.
                ret = startDialogActivity(context, item, req, buf.toString());
            } else {
                errMsg = "intent creation v" + Build.VERSION.SDK_INT;
            }
        } else {
            if (context == null) {
                errMsg = "no context";
            } else if (item == null) {
                errMsg = "no class";
            } else {
                errMsg = "class not match";
            }
        }
        if (errMsg != null) {
            buf.append(errMsg);
            // Failures found here are logged as errors tagged with the class name, together with
            // the clock's throwable when that was the cause.
            Log.e(getSimpleClassName(item), buf.toString(), err);
        }

        return ret;
    }

    private void applyCancelListener(Dialog dialog, DialogInterface.OnCancelListener listener) {
        // With managed dialogs the listener goes straight onto the Dialog; in fragment mode the
        // dialog argument is ignored and the listener is kept for notifyCancel.
        if (!useFragmentDialogs()) {
            dialog.setOnCancelListener(listener);
        } else {
            cancelListener = listener;
        }
    }

    /**
     * get message handler, create if need.
     *
     * @return the message handler
     */
    private Handler getHandler() {
        if (handler == null) {
            handler = new DialogMessageHandler(this);
        }
        return handler;
    }

    private void handleCreate(Bundle savedInstanceState) {

        // logTag must be set first because every Log call uses it, and sdkVersion must be set
        // before makeStatusTransparent reads it.
        resolveLogTag();
        history = new StringBuilder();
        history.append(savedInstanceState == null ? 'N' : 'n');
        sdkVersion = Build.VERSION.SDK_INT;

        applyTheme();
        makeStatusTransparent(getWindow());

        StringBuilder buf = buildPrefix("onCreate", 0);
        buf.append(" v").append(sdkVersion).append(' ');
        Throwable err = null;

        // Merges the launch intent with any saved request. A found request is queued and the log
        // shows the prior queue size; otherwise dismissRequest is told (type 0, FALSE) and the
        // activity finishes with 'F' after the log.
        DialogInfo request = pickRequest(getIntent(), savedInstanceState, buf);
        if (request != null) {
           int count = enqueueRequest("onCreate", request);
           buf.append('q').append(count);
        } else {
            err = finishRequest(null, false);
            buf.append(", finish");
        }
        Log.d(logTag, buf.toString(), err);
        if (request == null) {
            finishWithCode('F');
        }
    }

    /**
     * resolve log tag from getLogTag()
     */
    private void resolveLogTag() {

        // A throwable or an empty result from an overridden getLogTag falls back to "Dlg".
        String tag = null;
        try {
            tag = getLogTag();
        } catch (Throwable e) {
            // do nothing
        }

        if (!TextUtils.isEmpty(tag)) {
            logTag = tag;
        } else {
            logTag = "Dlg";
        }
    }


    /**
     * apply the theme
     */
    private void applyTheme() {
        try {
            com.htc.d.a.a.b(this);
        } catch (Throwable t) {
        }

        // fontScale and themeResId are remembered so recreateIfNeeded can compare them on each
        // resume.
        fontScale = this.getResources().getConfiguration().fontScale;
        try {
            com.htc.lib1.cc.d.c.a(this, 1);
            themeResId = com.htc.lib1.cc.d.c.a((Context) this, 1);
            if (themeResId != 0) {
                setTheme(themeResId);
            }
        } catch (Throwable e) {
        }

        // Applied last with force true, so the translucent, title-less attributes override the
        // same ones of whatever theme was set above.
        this.getTheme().applyStyle(android.R.style.Theme_Translucent_NoTitleBar, true);
    }

    private void handleNewIntent(Intent intent) {
        // handle new intent in same activity
        history.append(intent != null ? 'I' : 'i');

        // Only the new intent is considered, since no saved state is passed; an intent without a
        // request just logs "drop empty request".
        StringBuilder buf = buildPrefix("onNewIntent", 1);
        buf.append(' ');
        DialogInfo request = pickRequest(intent, null, buf);
        if (request != null) {
            int count = enqueueRequest("onNewIntent", request);
            buf.append('q').append(count);
        }

        Log.d(logTag, buf.toString());
    }

    /**
     * make status region transparent
     *
     * @param win  The current window.
     */
    private void makeStatusTransparent(Window win) {
        if (win != null) {
            Throwable error = null;
            int flag = 0;
            // FLAG_TRANSLUCENT_STATUS is read by reflection and only from API 19. Below that the
            // flag is skipped but the background is still made transparent; if the lookup fails,
            // neither is applied.
            if (sdkVersion >= 19) {
                try {
                    Class  layoutParamsCls = Class.forName("android.view.WindowManager$LayoutParams");
                    flag = (Integer)layoutParamsCls.getField("FLAG_TRANSLUCENT_STATUS").get(null);
                } catch (Throwable t) {
                    error = t;
                }
            }
            if (error == null) {
                if (sdkVersion >= 19) {
                    win.addFlags(flag);
                }
                win.setBackgroundDrawableResource(android.R.color.transparent);
            } else if (isDebug()) {
                Log.d(logTag, "[Dlg] Fail to set status transparent", error);
            }
        }
    }

    /**
     * start dialog activity
     *
     * @param context the current context
     * @param item the dialog activity class
     * @param request the request to pass
     * @param errPrefix the error message prefix
     * @return true for success
     */
    private static boolean startDialogActivity(Context context, Class item, NoActivityDialog$ExtDialogRequest request,
            String errPrefix) {
        boolean ret = true;

        // Multi-user requests on API 21 and later are broadcast instead, and only when that does
        // not happen is the activity started directly. The result is true if the request was
        // forwarded or if the start did not throw.
        if (!forwardDialogRequest(context, item, request, errPrefix)) {
            String packageName = context.getPackageName();
            Intent intent = new Intent();
            // NEW_TASK lets a Context that is not an Activity start it, and EXCLUDE_FROM_RECENTS
            // keeps the dialog host out of the recent tasks list.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            intent.setPackage(packageName);
            intent.setClass(context, item);

            intent.putExtra(EXT_DIALOG_REQUEST, request);
            try {
                context.startActivity(intent);
            } catch (Throwable err) {
                if (errPrefix != null) {
                    Log.d(getSimpleClassName(item), errPrefix, err);
                }
                ret = false;
            }
        }

        return ret;
    }

    /**
     * merge the intent and the saved state and pick one request to handle
     *
     * @param intent the intent to process
     * @param savedInstanceState the state to process
     * @param buf the message buffer
     * @return the new request entry, null if there is no request
     */
    private DialogInfo pickRequest(Intent intent, Bundle savedInstanceState, StringBuilder buf) {

        DialogInfo ret = null;

        NoActivityDialog$ExtDialogRequest intentRequest = null;
        if (intent != null) {
            // The whole parcelled request is tried first; a forwarded intent carries the fields as
            // separate extras instead, which parseRequest reads.
            intentRequest = intent.getParcelableExtra(EXT_DIALOG_REQUEST);
            if (intentRequest == null) {
                intentRequest = parseRequest(intent);
            }
        }

        NoActivityDialog$ExtDialogRequest stateRequest = null;
        if (savedInstanceState != null) {
            stateRequest = savedInstanceState.getParcelable(EXT_DIALOG_REQUEST);
       }

        // the newer one wins if both differ
        NoActivityDialog$ExtDialogRequest pickReq = null;
        // Example: intent time 500 and saved time 300 pick the intent; a saved time of 700 picks
        // the saved one and logs "drop" with the intent request. equals ignores bundle content, so
        // the same flags, time and bundle presence count as one request, and the intent copy is
        // used.
        if (intentRequest == null) {
            pickReq = stateRequest;
        } else if (intentRequest.equals(stateRequest) || stateRequest == null) {
            pickReq = intentRequest;
        } else if (intentRequest.time > stateRequest.time) {
            pickReq = intentRequest;
        } else {
            pickReq = stateRequest;
        }

        if (pickReq != null) {
            ret = new DialogInfo(this);
            ret.request = pickReq;
            // Math.max keeps seqNo positive: once the counter reaches Integer.MAX_VALUE, the
            // increment wraps to MIN_VALUE and the next number becomes 1 again.
            requestCounter = Math.max(1, requestCounter + 1);
            ret.seqNo = requestCounter;
        }

        if (buf != null) {
            if (ret != null) {
                // "reuse" marks a request taken only from saved state.
                if (intentRequest == null) {
                    buf.append("reuse ");
                } else {
                    if (pickReq == stateRequest) {
                        buf.append("drop ").append(intentRequest).append(' ');
                    }
                    buf.append("add ");
                }
                buf.append(ret);
            } else {
                buf.append("drop empty request");
            }
        }

        return ret;
    }

    private StringBuilder buildPrefix(String tag, int maxLog) {
        StringBuilder buf = new StringBuilder();
        // Example: hashCode 0x12345, tag onResume, resumed, gives "[Dlg] 345-onResume+": only the
        // low 12 bits of the hash are shown, then '+' if resumed, '-' if finished, and up to
        // maxLog queue entries.
        buf.append("[Dlg] ").append(Integer.toHexString(hashCode() & 0xfff))
           .append('-').append(tag);
        if (resumed) {
            buf.append('+');
        }
        if (finished) {
            buf.append('-');
        }
        if (maxLog > 0) {
            buf.append(' ');
            appendQueue(buf, maxLog);
        }
        return buf;
    }

    /*
     * Return the queue item count before push
     */
    private int enqueueRequest(String prefix, DialogInfo request) {
        if (queue == null) {
            queue = new LinkedList();
        }
        // Size before the push, so the first entry returns 0.
        int ret = queue.size();

        queue.add(request);

        // After finishing no message is posted, though the entry is still appended. getHandler()
        // is called for its side effect of creating handler on first use.
        if (!finished) {
            getHandler();
            handler.sendMessage(handler.obtainMessage(MSG_QUEUE, prefix));
        }
        return ret;
    }

    /**
     * notify the dialog cancel listener
     *
     * @param prefix the prefix of the warning
     * @param dialog the dialog to use with listener
     */
    private void notifyCancel(String prefix, DialogInterface dialog) {
        // Only the fragment-mode listener is called here, and never after finishing.
        if (!finished) {
            if (cancelListener != null) {
                cancelListener.onCancel(dialog);
            }
        }
    }

    // the head request if it is shown and still open
    private DialogInfo peekRequest() {
        DialogInfo request = null;
        if (queue != null && queue.size() > 0) {
            request = (DialogInfo) queue.get(0);
            // Close markers (no request), entries with no resolved type, entries not yet shown and
            // finished entries all yield null, so the pause and user-leave hooks run only for an
            // open, shown dialog.
            if (request == null || request.request == null || request.dialogType == null || !request.closing || request.finished) {
                request = null;
            }
        }
        return request;
    }

    private int queueHeadCopy(String prefix) {
        int ret = -1;

        DialogInfo original;
        if (queue != null && queue.size() > 0) {
            original = (DialogInfo) queue.get(0);
            // A copy with no request but the head's seqNo and type is the marker that processQueue
            // matches to close the shown head. If the head is not shown there is nothing to close,
            // so the activity finishes with 'f' and -1 is returned.
            if (original != null && original.closing) {
                DialogInfo next = new DialogInfo(this);
                next.seqNo = original.seqNo;
                next.dialogType = original.dialogType;
                ret = enqueueRequest(prefix, next);
            }
        }

        if (ret < 0) {
            finishWithCode('f');
        }

        return ret;
    }

    private void appendRef(StringBuilder msg, int idx, int size) {
        // An index equal to size means none in processQueue and prints as '-'.
        if (idx >= size) {
            msg.append('-');
        } else {
            msg.append(idx);
        }
    }

    /**
     * Collapses the queue to at most three entries: the one kept as head (idxShow), an earlier
     * close or close marker (middle), and the last request with a known type (keepLast).
     * Everything else is removed, and the result tells whether anything was. Each index uses size
     * as its none value.
     */
    private boolean processQueue(String prefix, boolean showWarning) {
        int size = (queue == null ? 0 : queue.size());
        int count = 0;
        if (size > 0) {

            if (prefix == null) {
                prefix = "merge";
            }

            int idxLast = size;       // last later request with a known dialog type
            int idxClose = size;      // later close request
            int idxTrivial = size;    // trivial entry closing the shown request
            int idxShow = size;       // request kept at the head

            // Scanning stops as soon as a head is chosen. Entries with no request, with type 0, or
            // whose type cannot be resolved are passed over here (the last case logged as "drop
            // request1") and are later removed unless a kept index points at them.
            for (int i = 0; idxShow >= size && i < size; i++) {
                DialogInfo request = (DialogInfo) queue.get(i);
                if (request != null && request.request != null) {
                    Throwable err = request.loadDialogType();

                    if (request.dialogType != null) {
                        if (request.dialogType.intValue() != 0) {
                            boolean lastCloses = false;

                            // check later entries for trivial request, close/open conflict
                            for (int j = size - 1; j > i; j--) {
                                // Walking back from the end, the first typed entry met becomes
                                // idxLast, and lastCloses records whether it is a close (type 0).
                                // When the last entry is an open, idxClose ends at the earliest
                                // close after i. A marker carrying this shown entry's seqNo sets
                                // idxTrivial, which ends at the earliest such marker.
                                DialogInfo saved = (DialogInfo) queue.get(j);
                                if (saved != null) {
                                    if (saved.request == null) {                   // already trivial?
                                        if (request.closing && request.seqNo == saved.seqNo) {
                                            idxTrivial = j;
                                        }
                                    } else {
                                        Throwable savedErr = saved.loadDialogType();
                                        if (saved.dialogType != null) {
                                            if (idxLast >= size) {
                                                lastCloses = (saved.dialogType.intValue() == 0);
                                                idxLast = j;
                                            }
                                            if (!lastCloses && saved.dialogType.intValue() == 0) {
                                                idxClose = j;
                                            }
                                        } else {
                                            StringBuilder buf = buildPrefix(prefix, 0)
                                                                .append(" drop request2 ")
                                                                .append(j).append('/').append(size)
                                                                .append(' ').append(saved.request);
                                            Log.d(logTag, buf.toString(), savedErr);
                                        }
                                    }
                                }
                            }

                            int next;
                            // Example: [A type 5 not shown, B type 6, C type 7]. At A idxLast is
                            // 2, so the loop jumps to C and resets the indices; finding nothing
                            // after C, it keeps C as idxShow. A and B are removed, count is 2 and
                            // history gets "2T" or "2t".
                            if (!request.closing && idxLast < size) {
                                // not shown yet and superseded, continue scanning from the later request
                                next = idxLast - 1;
                                idxLast = size;
                                idxClose = size;
                                idxTrivial = size;
                            } else {
                                idxShow = i;
                                next = i;
                            }
                            i = next;
                        }
                    } else {

                        StringBuilder buf = buildPrefix(prefix, 0).append(" drop request1 ")
                                                                  .append(i).append('/').append(size)
                                                                  .append(' ').append(request.request);
                        Log.d(logTag, buf.toString(), err);
                    }
                }
            }

           // Example: [A type 5 shown, B type 0, C type 7] keeps all three (show 0, close 1, last
           // 2), and updateDisplay later dismisses A, shows C and consumes A and B. [A type 5 not
           // shown, B type 0] jumps to B, keeps no head and removes both entries.
           int keepClose = Math.min(idxTrivial, idxClose);
           int keepLast;
           if (idxClose >= size) {
               keepLast = idxLast;
           } else if (idxLast < size) {
               keepLast = Math.max(idxClose, idxLast);
           } else {
               keepLast = idxClose;
           }

           // The line prints as "param size(trivial/close/last) => (show/keepClose/keepLast)",
           // with '-' for none, and is skipped for a single entry already at the head.
           if (size > 1 || idxShow > 0) {
               StringBuilder sb = buildPrefix(prefix, 0)
                                    .append(" param ").append(size).append('(');
               appendRef(sb, idxTrivial, size);
               sb.append('/');
               appendRef(sb, idxClose, size);
               sb.append('/');
               appendRef(sb, idxLast, size);
               sb.append(") => (");
               appendRef(sb, idxShow, size);
               sb.append('/');
               appendRef(sb, keepClose, size);
               sb.append('/');
               appendRef(sb, keepLast, size);
               sb.append(')');
               Log.d(logTag, sb.toString());
           }

           // The close entry is kept only when it lies before keepLast; otherwise middle gets the
           // none value.
           int middle = (keepClose < keepLast ? keepClose : size);

           // drop every entry that is not kept
           for (int i = size - 1; i >= 0; i--) {
               // Removing from the end keeps the lower indices that are still to be checked valid.
               if (i != idxShow && i != middle && i != keepLast) {
                  DialogInfo request = (DialogInfo) queue.remove(i);
                  count++;
                  if (isDebug()) {
                      StringBuilder buf = buildPrefix(prefix, 0)
                                            .append(" drop queue ")
                                            .append(i).append(": ").append(request);
                      Log.d(logTag, buf.toString());
                  }
               }
           }

           if (count > 0 && isDebug()) {
               StringBuilder buf = buildPrefix(prefix, 0);
               buf.append(" result: ");
               buf.append(queue.size() > 0 ? ((DialogInfo) queue.get(0)) : null);

               for (int i = 1; i < queue.size(); i++) {
                   DialogInfo request = (DialogInfo) queue.get(i);
                   if (request != null) {
                       buf.append(" -> ").append(request);
                   }
               }
               Log.d(logTag, buf.toString());
           }

           if (count > 0) {
               if (count > 1) {
                   history.append(count);
               }
               history.append(showWarning ? 'T' : 't');
           }
        }
        return count > 0;
    }

    /**
     * update the display in activity
     *
     * @param prefix the log prefix
     * @param critical unused
     * @return the result of show
     */
    private Boolean updateDisplay(String prefix, boolean critical) {
        Boolean shown = null;

        DialogInfo request;
        if (queue != null) {
            int size = queue.size();
            if (size > 0) {
                request = (DialogInfo) queue.get(0);
            } else {
                request = null;
            }
            if (request != null) {
                if (prefix == null) {
                    prefix = "display";
                }

                // Dialogs change only when act is true, meaning resumed and not finished; the
                // branches that end the shown dialog without a successor still consume entries
                // when it is false.
                boolean act = resumed && !finished;
                int idxDismiss = size;
                int idxShow = size;
                int count = 0;
                // For a shown head, a second entry that is a close marker or type 0 ends it. A
                // following real open is then shown and two entries are consumed; otherwise two
                // entries (no third) or three are consumed and shown is false. A second entry that
                // is an open replaces the head directly, consuming one. While act holds, a head
                // not yet shown is shown and stays queued.
                if (request.closing) {
                    DialogInfo req1 = (size > 1 ? ((DialogInfo) queue.get(1)) : null);

                    // Example: [A shown type 5, B open type 7] while resumed: A is dismissed and
                    // finished, B is shown and marked closing, and A is removed, leaving [B].
                    if (req1 != null) {
                        if (req1.request == null || req1.dialogType.intValue() == 0) { // current dialog closed
                            if (size > 2) {
                                DialogInfo req2 = (DialogInfo) queue.get(2);
                                if (req2 != null && req2.request != null && req2.dialogType.intValue() != 0) {
                                    if (act) {     // close then open next
                                        idxDismiss = 0;
                                        idxShow = 2;
                                        count = 2;
                                    }
                                } else {
                                    if (act) {
                                        idxDismiss = 0;
                                    }
                                    shown = false;
                                    count = 3;
                                }
                            } else {
                                if (act) {
                                    idxDismiss = 0;
                                }
                                count = 2;
                                shown = false;
                            }
                        } else if (act) {                 // close then open next
                            idxDismiss = 0;
                            idxShow = 1;
                            count = 1;
                        }
                    }
                } else if (act) {                         // current invisible, open now
                    idxShow = 0;
                    shown = null;
                }

                StringBuilder buf = buildPrefix(prefix, 0);

                Throwable err = null;
                DialogInfo finish = null;
                if (idxDismiss < size) {
                    finish = (DialogInfo) queue.get(idxDismiss);
                    int currentDialogType = finish.dialogType;

                    try {
                        dismissDialogById(currentDialogType);
                    } catch (Throwable e) {
                        StringBuilder buf2 = buildPrefix(prefix, 0)
                                .append(" dismiss ").append(finish);
                        Log.w(logTag, buf2.toString(), e);
                    }

                    try {
                        removeDialogById(currentDialogType);
                    } catch (Throwable e) {
                        StringBuilder buf1 = buildPrefix(prefix, 0)
                                .append(" remove ").append(finish);
                        Log.w(logTag, buf1.toString(), e);
                    }

                    // Cleared even if the dismissal threw, so a later show starts from a fresh
                    // fragment reference.
                    fragment = null;

                    if (idxShow < size) {
                        buf.append(' ').append(finish).append(" ->");
                    } else {
                        buf.append(" close ").append(finish);
                    }

                    // The subclass hears dismissRequest for this entry, with a null error, only
                    // the first time the entry is finished.
                    err = finishRequest(finish, null);
                }

                if (idxShow < size) {
                    DialogInfo result = (DialogInfo) queue.get(idxShow);
                    DialogInfo nextRequest = result;

                    try {
                        showDialogWithId(nextRequest.seqNo, nextRequest.dialogType, nextRequest.request.params);
                        // Marked as shown only when showDialogWithId did not throw; a failure
                        // gives shown false.
                        nextRequest.closing = true;
                        shown = true;

                    } catch (Throwable e) {
                        StringBuilder msg = buildPrefix(prefix, 0)
                                            .append(" show ").append(nextRequest);
                        Log.w(logTag, msg.toString(), e);

                        shown = false;
                    }

                    buf.append(' ').append(result);
                }

                if (idxDismiss < size || idxShow < size || count > 0) {
                    StringBuilder buf1 = buf.append(", done ").append(count);
                    Log.d(logTag, buf1.toString(), err);
                }

                // Entries are consumed only after the dismiss and the show, so idxDismiss and
                // idxShow still pointed at the right entries above; removal is always from the
                // head.
                for ( ; count > 0; count--) {
                    DialogInfo consume = (DialogInfo) queue.remove(0);
                    if (isDebug()) {
                        StringBuilder msg = buildPrefix(prefix, 0).append(" consume ").append(consume);
                        Log.d(logTag, msg.toString());
                    }
                }

            } else {
                shown = null;
            }
        } else {
            request = null;
            shown = null;
        }

        // FALSE when there is no head at all, which makes handleResume finish. Otherwise the
        // result is true after a show, false when the dialog closed without a successor or the
        // show failed, and null when nothing changed.
        return request == null ? Boolean.FALSE : shown;
    }

    private void handleResume() {
        history.append('R');
        // resumed must be set before updateDisplay, whose act test needs it.
        resumed = true;

        boolean changed = processQueue("onResume", true);

        StringBuilder buf = buildPrefix("onResume", 3);
        Boolean ret = updateDisplay("onResume", true);

        if (!changed && ret == null) {
            if (isDebug()) {
               Log.d(logTag, buf.toString());
            }
        }

        // The platform onResume runs here, after the queue is displayed and before any finish.
        super.onResume();

        // Only an explicit FALSE finishes; a null result or a successful show goes on to check for
        // a font or theme change.
        if (ret != null && !ret.booleanValue()) {
            finishWithCode('F');
            if (isDebug()) {
                buf.append(", finish");
                Log.d(logTag, buf.toString());
            }
        } else {
            recreateIfNeeded();
        }

        // Ends the user-present wait begun in handlePause.
        if (shouldWaitUserPresent() && userPresentReceiver != null) {
            handler.removeMessages(NoActivityDialog.MSG_USER_PRESENT);
            unregisterReceiver(userPresentReceiver);
            userPresentReceiver = null;
        }
    }

    private Dialog createDialogForId(int id, Bundle args) {
        if (useFragmentDialogs()) {
            history.append('c');
            // Fragment mode leaves this to the platform default; managed mode builds the dialog
            // through createDialogSafely.
            return super.onCreateDialog(id, args);
        } else {
            history.append('C');
            return createDialogSafely("onCreateDialog", id, args);
        }
    }

    private void handleBack() {
        history.append('B');
        if (isDebug()) {
            Log.d(logTag, buildPrefix("onBack", Integer.MAX_VALUE).toString());
        }
    }

    private void handlePause() {
        history.append('P');
        StringBuilder buf = buildPrefix("onPause", 3);
        Throwable err = null;

        // Only an open, shown head with a non-zero type makes the subclass hear showDialogRequest
        // with false, and only then is the user-present receiver registered, if requested.
        DialogInfo request = peekRequest();

        if (request != null) {
            int head = request.dialogType;
            if (head != 0) {
                if (shouldWaitUserPresent()) {
                    IntentFilter theFilter = new IntentFilter();
                    theFilter.addAction(Intent.ACTION_USER_PRESENT);
                    userPresentReceiver = new DialogReceiver(this);
                    registerReceiver(userPresentReceiver, theFilter);
                }
                err = tryShowDialog(head, request.request.params, false);
            }
        }

        if (isDebug() || err != null) {
            Log.d(logTag, buf.toString(), err);
        }
    }

    private void saveRequestState(Bundle outState) {
        history.append('M');
        // Cleared before processing, so updateDisplay changes no dialog until handleResume sets it
        // again.
        resumed = false;
        if (!processQueue("onSaveInstance", true) && isDebug()) {
            Log.d(logTag, buildPrefix("onSaveInstance", 3).toString());
        }

        DialogInfo request = null;

        if (outState != null && queue != null) {
            // keep the last non-trivial request
            int size = queue.size() - 1;
            // Example: [A, marker, B] stores B's request and [A, marker] stores A's; the stored
            // request comes back through pickRequest in the next onCreate.
            while (request == null && size >= 0) {
                request = (DialogInfo) queue.get(size);
                if (request != null && request.request == null) {
                    request = null;
                }
                size--;
            }

            if (request != null) {
                outState.putParcelable(EXT_DIALOG_REQUEST, request.request);
            }
        }

        super.onSaveInstanceState(outState);
    }

    private void handleUserLeave() {
        history.append('L');

        StringBuilder buf = buildPrefix("onUserLeave", 3);
        Throwable err = null;

        DialogInfo request = peekRequest();
        if (request != null) {
            int dialogType = request.dialogType;
            if (dialogType != 0) {
                // Same as handlePause, but passes true and registers no receiver.
                err = tryShowDialog(dialogType, request.request.params, true);
            }
        }

        if (isDebug() || err != null) {
            Log.d(logTag, buf.toString(), err);
        }
    }

    private void finishWithCode(Character code) {
        // A null code, as from finish(), finishes only when no shown dialog is at the head;
        // otherwise a close marker is queued for it. A non-null code finishes at most once and is
        // appended to history.
        if (code == null) {
            queueHeadCopy("onFinish");
        } else if (!finished) {
            history.append((char) code);
            finished = true;
            super.finish();
        }
    }

    private void handleDestroy() {

        // The queue is collapsed first, so the head and last entries checked below are among those
        // kept.
        processQueue("onDestroy", true);

        StringBuilder buf = buildPrefix("onDestroy", Integer.MAX_VALUE);

        Integer close = null;
        if (queue != null) {
            int last = queue.size() - 1;
            // With at least two entries, a null head or a shown head with a request gives the
            // dialog type to dismiss below, using 0 for a null head.
            if (last > 0) {
                DialogInfo head = (DialogInfo) queue.get(0);
                if (head == null) {
                    close = 0;
                } else if (head != null && head.request != null && head.closing) {
                    close = head.dialogType.intValue();
                }
            }

            // find the last non-trivial request
            DialogInfo request = null;
            while (request == null && last >= 0) {
                request = (DialogInfo) queue.get(last);
                if (request != null && request.request == null) {
                    request = null;
                }
                last--;
            }

            // restart the pending request that was not shown yet
            if (request != null && request.dialogType.intValue() != 0 && !request.closing) {
                // The last request that never reached the screen is launched again in a new
                // activity instance, from the base context, with the same parcelled request.
                Context my = getBaseContext();
                startDialogActivity(my, getClass(), request.request, "onDestroy");
                buf.append(", restart ").append(request.request);
            }
        }

        if (close != null) {
            try {
                dismissDialogById(close.intValue());
            } catch (Throwable err) {
                StringBuilder buf1 = buildPrefix("onDestroy", 0).append(" dismiss");
                Log.d(logTag, buf1.toString(), err);
            }

            try {
                removeDialogById(close.intValue());
            } catch (Throwable err) {
                StringBuilder buf1 = buildPrefix("onDestroy", 0).append(" remove");
                Log.d(logTag, buf1.toString(), err);
            }
            buf.append(", close ").append(close.intValue());
        }
        StringBuilder warn = buf.append(", hist: ").append(history.toString());
        Log.d(logTag, warn.toString());

        fragment = null;

        if (shouldWaitUserPresent() && userPresentReceiver != null) {
            handler.removeMessages(NoActivityDialog.MSG_USER_PRESENT);
            unregisterReceiver(userPresentReceiver);
            userPresentReceiver = null;
        }
    }

    /* package */ final Throwable tryShowDialog(int dialogId, Bundle params, boolean justVisible) {
        // Wraps the subclass hook and returns its throwable instead of throwing, so the callers
        // can log it.
        Throwable err = null;

        try {
            showDialogRequest(dialogId, params, justVisible);
        } catch (Throwable e) {
            err = e;
        }

        return err;
    }

    /**
     * An entry already finished is skipped, so the subclass is never told twice. A null entry
     * sends type 0; an unreadable type falls back to 0, and the entry is still marked finished.
     */
    private Throwable finishRequest(DialogInfo request, Boolean hasError) {
        boolean process = true;
        int dialogType = 0;

        if (request != null) {
            if (!request.finished) {
                try {
                    dialogType = request.dialogType;
                } catch (Throwable e) {
                }
                request.finished = true;
            } else {
                process = false;
                dialogType = 0;
            }
        }

        Throwable err = null;

        if (process) {
            try {
                dismissRequest(dialogType, hasError);
            } catch (Throwable e) {
                err = e;
            }
        }

        return err;
    }

    private void recreateIfNeeded() {
        int themeId = themeResId;
        boolean changed = false;
        try {
            changed = com.htc.d.a.a.a(this, fontScale);
            // The theme is queried only when the font-scale check reports no change, so the log
            // shows either the old font scale or the old and new theme ids.
            if (!changed) {
                themeId = com.htc.lib1.cc.d.c.a((Context) this, 1);
            }
        } catch (Throwable t) {
        }

        if (changed || themeId != themeResId) {
            // The recreation is posted to the decor view's next animation frame rather than done
            // inside onResume.
            getWindow().getDecorView().postOnAnimation(new RecreateTask(this));

            if (isDebug()) {
                StringBuilder buf = buildPrefix("onResume", 1);
                if (changed) {
                    buf.append(", prev-font:").append(fontScale);
                } else {
                    buf.append(", theme:").append(themeResId).append("->").append(themeId);
                }
                Log.d(logTag, buf.toString());
            }
        }
    }

    private void applyConfigChange() {
        try {
            com.htc.d.a.a.b(this);
        } catch (Throwable t) {
        }
    }

    private static boolean forwardDialogRequest(Context context, Class item, NoActivityDialog$ExtDialogRequest request, String errPrefix) {
        boolean ret = false;

        // Forwards only on API 21 and later and only multi-user requests; otherwise false tells
        // startDialogActivity to start the activity itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (request.multiUser) {
                String packageName = context.getPackageName();

                // The broadcast goes to the com.android.phone package and carries the target
                // package, class and launch flags, plus each request field as a separate extra
                // that parseRequest turns back into a request.
                Intent intent = new Intent("com.htc.mobiledata.action.DIALOG");
                intent.setPackage("com.android.phone");
                intent.putExtra("setFlags", Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                intent.putExtra("setPackage", packageName);
                intent.putExtra("setClassName", item.getCanonicalName());
                intent.putExtra(EXT_MULTI_USER, request.multiUser);
                intent.putExtra(EXT_ENABLED, request.enabled);
                intent.putExtra(EXT_TIME, request.time);
                intent.putExtra(EXT_PARAM, request.params);

                Throwable err = null;

                IntentForwarder forwarder = null;
                try {
                    forwarder = new IntentForwarder(0, intent, 2);
                } catch (Throwable e) {
                    err = e;
                }

                // A failure to build the forwarder leaves its throwable in err, so the result is
                // false and it is logged when errPrefix is given.
                if (forwarder != null) {
                    err = forwarder.sendBroadcast(context, "com.htc.permission.APP_PLATFORM", false);
                }

                if (err == null) {
                    ret = true;
                } else if (errPrefix != null) {
                    Log.d(getSimpleClassName(item), errPrefix, err);
                }
            }
        }

        return ret;
    }

    // return null if the intent carries no request extras
    private NoActivityDialog$ExtDialogRequest parseRequest(Intent intent) {
        NoActivityDialog$ExtDialogRequest ret = null;
        // The enabled key marks a forwarded request; the other fields default to false, 0 and
        // null.
        if (intent.hasExtra(EXT_ENABLED)) {
            ret = new NoActivityDialog$ExtDialogRequest();
            ret.multiUser = intent.getBooleanExtra(EXT_MULTI_USER, false);
            ret.enabled = intent.getBooleanExtra(EXT_ENABLED, false);
            ret.time = intent.getLongExtra(EXT_TIME, 0);
            ret.params = intent.getBundleExtra(EXT_PARAM);
        }
        return ret;
    }

}
