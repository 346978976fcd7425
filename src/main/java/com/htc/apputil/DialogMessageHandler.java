/*
 * Drives NoActivityDialog on the thread whose looper the handler was created on. Message 1
 * processes the queue and chains message 2 with the same obj. Message 2 processes the queue again
 * and updates the display, finishing the dialog when nothing was drawn. Message 3 runs
 * onPostDisplay.
 */
package com.htc.apputil;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * Message handler
 */
class DialogMessageHandler extends Handler {

    final NoActivityDialog dialog;

    DialogMessageHandler(NoActivityDialog dialog) {
        super();
        this.dialog = dialog;
    }

    @Override
    public void handleMessage(Message msg) {
        // In the debug line, '+' marks the dialog as resumed and '-' as finished.
        // Integer.MAX_VALUE as the limit prints the whole queue.
        if (NoActivityDialog.isDebug()) {
            StringBuilder log = new StringBuilder();
            log.append("[Dlg] ");
            log.append("handling msg");
            log.append(msg.what);
            if (msg.obj != null) {
                log.append('(').append(msg.obj).append(')');
            }
            if (dialog.resumed)
                log.append('+');
            if (dialog.finished)
                log.append('-');

            log.append(' ');
            NoActivityDialog.appendQueue(dialog, log, Integer.MAX_VALUE);

            Log.d(dialog.logTag, log.toString());
        }

        // info tags the queue calls with the message object, if any, and the message code. For
        // example, obj "x" with what 2 gives "x-hdlr2".
        StringBuilder info = new StringBuilder();
        if (msg.obj != null)
            info.append(msg.obj).append('-');
        info.append("hdlr").append(msg.what);
        switch (msg.what) {

            case 1: {
                NoActivityDialog.processQueue(dialog, info.toString(), false);
                // The same obj is passed on, so the follow-up message carries the caller's tag.
                sendMessage(obtainMessage(2, msg.obj));
                break;
            }

            case 2: {
                NoActivityDialog.processQueue(dialog, info.toString(), false);
                // Only an explicit false finishes the dialog, with code 'f'. A null or true result
                // leaves it running.
                Boolean drawn = NoActivityDialog.updateDisplay(dialog, info.toString(), false);
                // finish when nothing was drawn
                if (drawn != null && !drawn) {
                    NoActivityDialog.finishWithCode(dialog, 'f');
                    if (NoActivityDialog.isDebug()) {
                        info.append(", finish");
                        Log.d(dialog.logTag, info.toString());
                    }
                }
                break;
            }

            case 3: {
                dialog.onPostDisplay();
                break;
            }

            default:
                break;
        } // end switch
    }
}
