/*
 * Hosts NoActivityDialog's dialogs in a fragment. show2 packs the dialog id, sequence number and
 * caller arguments into the fragment arguments, and the lifecycle callbacks read them back. Dialog
 * creation goes to createDialogSafely, the first resume runs prepareDialog, cancels go to
 * notifyCancel and destruction to recordDestroy. Lifecycle steps are appended as single letters
 * (r, b, p, m, e) to the dialog's shared history, and most callbacks log only in debug mode.
 */
package com.htc.apputil;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

/**
 * The dialog fragment used for internal implementation.
 */
class ExtDialogFragment extends DialogFragment {

    final NoActivityDialog dialog;

    ExtDialogFragment(NoActivityDialog dialog) {
        super();
        this.dialog = dialog;
    }

    /**
     * Arguments must be set before show(). The getters below read them through getArguments() and
     * dereference the result without a null check.
     */
    final void show2(FragmentManager fm, String tag, int id, int seqNo, Bundle args) {
        Bundle fargs = new Bundle();
        fargs.putInt("id", id);
        fargs.putInt("seqNo", seqNo);
        fargs.putBundle("args", args);
        setArguments(fargs);
        show(fm, tag);
    }

    private int getDialogId() {
        return getArguments().getInt("id");
    }

    private int getSeqNo() {
        return getArguments().getInt("seqNo");
    }

    private Bundle getDialogArgs() {
        return getArguments().getBundle("args");
    }

    /**
     * Ensures prepareDialog runs only on the first onResume of this fragment instance, not after
     * each return from the background.
     */
    private boolean dialogShown = false;

    /**
     * Used by onSaveInstanceState
     */
    boolean noLongerAvail;

    private StringBuilder buildLogMessage(String action, int numQueue) {
        StringBuilder s = new StringBuilder();
        s.append("[Dlg] ");
        // The low 12 bits of the hash code, in hex, tell fragment instances apart in logs. For
        // example, hash 0x1A2B3C gives "b3c".
        s.append(Integer.toHexString(hashCode() & 0xFFF)).append('-');
        s.append(action);
        if (dialog.resumed)
            s.append('+');
        if (dialog.finished)
            s.append('-');
        s.append(' ').append(getSeqNo()).append(':').append(getDialogId());

        // A numQueue of zero or less leaves the queue out. A positive value is passed to
        // appendQueue as the limit.
        if (numQueue > 0) {
            s.append(" ref ");
            NoActivityDialog.appendQueue(dialog, s, numQueue);
        }
        return s;
    }

    @Override
    public void onAttach(Activity activity) {
        if (NoActivityDialog.isDebug())
            Log.d(dialog.logTag, buildLogMessage("onFrgAttach", 3).toString());
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (NoActivityDialog.isDebug())
            Log.d(dialog.logTag, buildLogMessage("onFrgCreate", 3).toString());
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        StringBuilder s = new StringBuilder();
        s.append("onFrgCreateDialog");
        // 'N' marks a creation without saved instance state.
        if (savedInstanceState == null)
            s.append('N'); // no saved state
        return NoActivityDialog.createDialogSafely(dialog, s.toString(), getDialogId(),
                getDialogArgs());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (NoActivityDialog.isDebug())
            Log.d(dialog.logTag, buildLogMessage("onFrgConfigChange", 3)
                    .toString());
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onResume() {
        if (NoActivityDialog.isDebug())
            Log.d(dialog.logTag, buildLogMessage("onFrgResume", 3).toString());
        dialog.history.append('r');

        // getDialog() is available here because onCreateDialog has already run earlier in the
        // fragment lifecycle.
        if (!dialogShown) {
            dialog.prepareDialog(getDialogId(), getDialog());
            dialogShown = true;
        }
        super.onResume();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (NoActivityDialog.isDebug())
            Log.d(this.dialog.logTag, buildLogMessage(
                    "onFrgCancel", 3).toString());
        this.dialog.history.append('b'); // back
        // The base onCancel runs first, so NoActivityDialog is told about the cancel only after
        // the fragment has handled it.
        super.onCancel(dialog);
        NoActivityDialog.notifyCancel(this.dialog, "onFrgCancel", dialog);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (NoActivityDialog.isDebug())
            Log.d(this.dialog.logTag, buildLogMessage(
                    "onFrgDismiss", 3).toString());
        super.onDismiss(dialog);
    }

    @Override
    public void onPause() {
        dialog.history.append('p'); // go to background
        StringBuilder s = buildLogMessage("onFrgPause", 3);
        // Every pause calls tryShowDialog with this fragment's id, its arguments and false.
        Throwable error = dialog.tryShowDialog(getDialogId(),
                getDialogArgs(), false);
        // A returned error is logged even when debug mode is off. Log.d accepts a null throwable,
        // so the same call also covers success.
        if (NoActivityDialog.isDebug() || error != null)
            Log.d(dialog.logTag, s.toString(), error);
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        dialog.history.append('m'); // memorize
        // Mirrors the fragment arguments into the saved state, together with noLongerAvail.
        if (outState != null) {
            outState.putInt("id", getDialogId());
            outState.putInt("seqNo", getSeqNo());
            outState.putBundle("args", getDialogArgs());
            outState.putBoolean("noLongerAvail", noLongerAvail);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        if (NoActivityDialog.isDebug())
            Log.d(dialog.logTag, buildLogMessage("onFrgDestroyView", 3)
                    .toString());
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        noLongerAvail = true;
        dialog.history.append('e'); // destroy
        // A DialogInfo with no request describes the destroyed fragment, so its toString shows
        // "(close)" after the sequence number and id.
        DialogInfo info = new DialogInfo(dialog);
        info.seqNo = getSeqNo();
        info.dialogType = getDialogId();
        NoActivityDialog.recordDestroy(dialog, "onFrgDestroy", info);
        // Unlike the other callbacks, destruction is logged unconditionally and includes the whole
        // queue.
        Log.d(dialog.logTag,
                buildLogMessage("onFrgDestroy", Integer.MAX_VALUE).toString());
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        if (NoActivityDialog.isDebug())
            Log.d(dialog.logTag, buildLogMessage("onFrgDetach", 3).toString());
        super.onDetach();
    }
}
