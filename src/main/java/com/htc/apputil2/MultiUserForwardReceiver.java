/*
 * Handles one expected broadcast action. It posts a content change notification for a Uri, or
 * starts a service through an IntentForwarder when the broadcast names the current user id. It
 * looks up the current user through MultiUserNotifier, then dispatches on the extras, checking
 * notifyChange before startService. Each branch appends to one message builder and records the
 * latest Throwable, and one debug log at the end prints them only when a Throwable remains or
 * isLogging is true. As shown getExpectedAction returns null, so nothing is handled unless that
 * method is overridden.
 */
package com.htc.apputil2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

public class MultiUserForwardReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent incoming)
    {
        if (context == null || incoming == null)
        {
            return;
        }
        // A null or empty expected action makes the receiver ignore every broadcast.
        String action = getExpectedAction();
        if (TextUtils.isEmpty(action) || !TextUtils.equals(action, incoming.getAction()))
        {
            return;
        }
        boolean verbal = isLogging();
        StringBuilder b = new StringBuilder();
        Throwable thr = null;
        Integer current = null;
        // A failure leaves current null and keeps the Throwable, which is logged unless a later
        // step clears it.
        try
        {
            current = new MultiUserNotifier(context).getCurrentUserId();
        }
        catch (Throwable t)
        {
            thr = t;
        }
        // The notify command does not need the user id, so it runs even when current is null.
        if (incoming.hasExtra(NOTCHANGE))
        {
            Uri uri = null;
            try
            {
                uri = incoming.getParcelableExtra(NOTCHANGE);
                // A successful read clears any error left from the user lookup.
                thr = null;
            }
            catch (Throwable t)
            {
                thr = t;
            }
            if (uri != null)
            {
                try
                {
                    context.getContentResolver().notifyChange(uri, null, false);
                }
                catch (Throwable t)
                {
                    thr = t;
                }
                b.append("notify");
                if (thr != null)
                {
                    b.append(" failure for ");
                    b.append(current);
                }
                else
                {
                    // A successful notify is never logged, even when isLogging is true.
                    verbal = false;
                }
                b.append(": ");
                b.append(uri);
            }
            else
            {
                b.append("notify command missing for ");
                b.append(current);
            }
        }
        else if (current != null)
        {
            if (incoming.hasExtra(RUNSERV))
            {
                int _for = incoming.getIntExtra(RUNSERV, 0);
                // A broadcast for another user sets b to null, which suppresses the log entirely.
                if (_for == current)
                {
                    IntentForwarder forwarder = null;
                    try
                    {
                        if (incoming.hasExtra(TOSERVICE))
                        {
                            forwarder = incoming.getParcelableExtra(TOSERVICE);
                        }
                        thr = null;
                    }
                    catch (Throwable t)
                    {
                        thr = t;
                    }
                    if (forwarder != null)
                    {
                        // startService reports failure as a returned Throwable; with verbal
                        // cleared, the message is logged only when that Throwable is non-null.
                        thr = forwarder.startService(context, null, null);
                        b.append("service fail to start for ");
                        verbal = false;
                    }
                    else
                    {
                        b.append("service command missing for ");
                    }
                    b.append(_for);
                }
                else
                {
                    b = null;
                }
            }
            else
            {
                b.append("unknown command for ");
                b.append(current);
            }
        }
        else
        {
            b.append("unknown user");
        }
        // verbal starts as isLogging(), which returns false, so in practice only a recorded
        // Throwable produces output.
        if (b != null && (verbal || thr != null))
        {
            Log.d(getTag(), b.toString(), thr);
        }
    }

    public static final boolean isLogging()
    {
        return false;
    }

    public String getExpectedAction()
    {
        return null;
    }

    public String getTag()
    {
        return "MultiUserForward";
    }

    /**
     * startService carries the target user id, IntentForwarder the Parcelable forwarder,
     * notifyChange the Uri to notify.
     */
    private static final String RUNSERV = "startService";
    private static final String TOSERVICE = "IntentForwarder";
    private static final String NOTCHANGE = "notifyChange";
}
