/*
 * Shows a yes/no confirmation dialog with a do-not-show-again checkbox and reports the outcome to
 * the service. showBlockDataDialog packs a sequence number and an optional timestamp into the
 * arguments, and createDialog unpacks them into fields. sendResult then logs those fields, sends
 * request 12 with the result and the checkbox state, and finishes. Because the fields are shared
 * between createDialog and sendResult, sendResult reports whatever the last created dialog stored.
 */
package com.htc.mobiledata.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.htc.apputil.DateFormatter;
import com.htc.apputil.NoActivityDialog;
import com.htc.mobiledata.R;

import java.util.Date;

public class BlockDataConfirmUi extends NoActivityDialog {

    @Override
    public String getLogTag() {
        return "MdUiBlDatCnfm";
    }

    private String seqNo;
    private Long timeMs;
    private String time;
    Boolean dontShow;

    @Override
    public Dialog createDialog(Context context, int dialog, Bundle args) {
        Dialog createdDialog = null;

        switch (dialog) {
            case 1:
                // Cleared before reading args, so values from an earlier bundle never reach
                // sendResult.
                seqNo = null;
                timeMs = null;
                time = null;
                dontShow = null;
                if (args != null) {
                    seqNo = args.getString("seqNo");
                    // timeMs and time are exclusive: a timeMs key wins, otherwise the preformatted
                    // time string is read.
                    if (args.containsKey("timeMs")) {
                        try {
                            timeMs = args.getLong("timeMs");
                        } catch (Throwable e) {
                        }
                    } else {
                        time = args.getString("time");
                    }
                }

                BlockDataCheckedListener chk = new BlockDataCheckedListener(this);

                createdDialog = createHelper().setTitle(R.string.nn_notification) // title
                        .setMessage(R.string.htc_CMCC_no_WiFi_AP_desc) // message
                        .setPositiveButton(R.string.va_yes, new BlockDataPositiveListener(this))
                        .setNegativeButton(R.string.va_no, new BlockDataNegativeListener(this))
                        .setCheckBox(getString(R.string.do_not_show_this_again), false, chk, true) // checkbox
                        .create();

                createdDialog.setCancelable(true);
                setCancelListener(createdDialog, new BlockDataCancelListener(this));
                createdDialog.setCanceledOnTouchOutside(false);
                break;
        }

        return createdDialog;
    }

    @Override
    public void showDialogRequest(int dialog, Bundle args, boolean isRecreated) {
        switch (dialog) {
            case 1:
                // A recreated dialog is answered at once with false, which also finishes it.
                if (isRecreated) {
                    sendResult(false);
                }
                break;
        }
    }

    @Override
    public boolean shouldWaitUserPresent() {
        return true;
    }

    @Override
    public void onPostDisplay() {
        sendResult(false);
    }

    /**
     * Log line example: seqNo "7", timeMs taken 4096 ms before now, result true and dontShow null
     * give "[7] x1000 ago 1-". A null result or dontShow is logged as '-' and left out of the
     * bundle rather than sent as false.
     */
    void sendResult(Boolean result) {
        StringBuilder sb = new StringBuilder();
        if (seqNo != null) {
            sb.append('[').append(seqNo).append("] ");
        }
        if (timeMs != null) {
            // The age is elapsedRealtime minus timeMs, printed in hex, so it only means something
            // when the caller's Long came from the same clock.
            sb.append('x').append(Long.toHexString(SystemClock.elapsedRealtime() - timeMs)).append(" ago ");
        } else if (time != null) {
            sb.append('@').append(time).append(' ');
        }
        appendResultChar(sb, result);
        appendResultChar(sb, dontShow);
        Log.d(getLogTag(), sb.toString());

        Bundle args = new Bundle();
        if (result != null) args.putBoolean("result", result);
        if (dontShow != null) args.putBoolean("dontShow", dontShow);
        sendServiceRequest(12, seqNo, args, getLogTag());

        finish();
    }

    private void appendResultChar(StringBuilder sb, Boolean result) {
        sb.append((result != null) ? (result ? '1' : '0') : '-');
    }

    /**
     * time may be a Long, stored as timeMs, or a Date, formatted into a time string. A null, any
     * other type, or an empty formatted string sends no time at all. dialogType 1 is the case that
     * createDialog and showDialogRequest handle.
     */
    public static boolean showBlockDataDialog(Context context, String seqNo, Object time) {
        Bundle args = new Bundle();
        args.putString("seqNo", seqNo);
        args.putInt("dialogType", 1);
        if (time != null) {
            if (time instanceof Long) {
                args.putLong("timeMs", (Long) time);
            } else if (time instanceof Date) {
                final DateFormatter dateFormatter = new DateFormatter("MdUiBlDatCnfm");
                String formattedTime = dateFormatter.formatLog((Date) time);
                if (!TextUtils.isEmpty(formattedTime)) {
                    args.putString("time", formattedTime);
                }
            }
        }
        return startDialog(context, BlockDataConfirmUi.class, args, "fail to create "+BlockDataConfirmUi.class.getSimpleName()+" dialog: ");
    }

    public static boolean dismissBlockDataDialog(Context context) {
        return closeDialog(context, BlockDataConfirmUi.class, "fail to close "+BlockDataConfirmUi.class.getSimpleName()+" dialog: ");
    }
}
