/*
 * Wraps a status formatter fetched from the shared module and caches the sequence and timestamp of
 * its last successful evaluation. The constructor gets the formatter by code and hint, creates its
 * context and rethrows any formatter error unchecked. appendDetails evaluates once, then only
 * appends cached values; update re-evaluates when nothing is cached or the sequence changed. Both
 * return failures rather than throwing.
 */
package com.htc.mobiledata.services;

import android.text.TextUtils;

import com.htc.apputil.DateFormatter;
import com.htc.apputil.ProviderStore;

import java.util.Date;

class ErrorReport
{
    private MdServiceComponent sharedModule;
    private String label;
    private StatusResult formatter;
    private ProviderStore context;
    Long sequence;
    /**
     * A non-null timestamp marks a cached successful result.
     */
    private Date timestamp;

    ErrorReport(MdServiceComponent sharedModule, Enum code, String hint)
    {
        this.sharedModule = sharedModule;
        this.label = hint;
        if (null == sharedModule)
            throw new IllegalArgumentException("no shared module");
        this.formatter = sharedModule.getSetting(code, hint);
        // The context is created only when fetching the setting reported no error.
        if (null == formatter.error)
            this.context = formatter.createStatus();
        if (null != formatter.error)
            throw sneakyThrow(formatter.error);
    }

    final Throwable appendDetails(String hint, StringBuilder buf)
    {
        Throwable result;
        // With a cached result nothing is re-evaluated; hint "net" and sequence 7 append " net
        // (c)7@" plus the formatted time.
        if (null != timestamp)
        {
            result = null;
            if (null != buf)
            {
                if (!TextUtils.isEmpty(hint))
                {
                    buf.append(' ');
                    buf.append(hint);
                }
                buf.append(" (c)");
                buf.append(sequence);
                buf.append('@');
                buf.append(new DateFormatter(null).formatLog(timestamp));
            }
        }
        else if ((null == formatter) || (null == context))
            result = new IllegalStateException("helper missing");
        else
        {
            formatter.evaluate(context, buf, hint);
            if (null != formatter.error)
                result = formatter.error;
            else
            {
                sequence = formatter.code;
                timestamp = formatter.timestamp;
                result = null;
            }
        }
        return result;
    }

    final Throwable update(Long newSequence, Date newTimestamp, String hint, StringBuilder buf)
    {
        boolean dirty = (null == timestamp);
        // Equal values, such as cached 5 and new 5, leave dirty false, so the buffer is not
        // touched and null is returned.
        if (!dirty)
        {
            if (null == sequence)
                dirty = (null != newSequence);
            else
                dirty = ((null == newSequence) || (sequence.longValue() != newSequence.longValue()));
        }
        Throwable result = null;
        if (dirty)
        {
            sequence = newSequence;
            timestamp = newTimestamp;
            // A missing date falls back to the current time.
            if (null == timestamp)
                timestamp = new Date();
            if ((null == formatter) || (null == context))
                result = new IllegalStateException("helper missing");
            else
            {
                if (null == sequence)
                    formatter.evaluateWithDate(context, null, timestamp, buf, hint);
                else
                    formatter.evaluateWithDate(context, sequence.toString(), timestamp, buf, hint);
                result = formatter.error;
            }
            // Clearing the timestamp forces the next call to evaluate again, although the new
            // sequence stays stored.
            if (null != result)
                timestamp = null;
        }
        return result;
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The cast to T is erased, so a checked throwable escapes undeclared; the return type lets
        // callers write throw.
        throw (T) thrown;
    }
}
