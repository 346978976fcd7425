/*
 * Converts between Date and text using SimpleDateFormat instances built fresh for each call,
 * always with US locale and UTC. format and parse share one full timestamp pattern, and format
 * uses the current time when given null. formatLog picks a shorter pattern based on how far the
 * date is from now. No path throws: a failure returns null and is logged only when a log tag was
 * set at construction.
 */
package com.htc.apputil;

import android.text.TextUtils;
import android.util.Log;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateFormatter {

    public DateFormatter(String label) {
        setTag(label);
    }

    public String format(Date date) {
        return formatDefault(date);
    }

    public Date parse(String date) {
        return parseQuietly(date);
    }

    public String formatLog(Date date) {
        return formatRelative(date);
    }

    /**
     * Log tag, set only by setTag; every log call here checks tag != null, so a null tag makes all
     * failures silent.
     */
    private String tag;

    public static final boolean isDebugEnabled() {
        return false;
    }

    /**
     * An empty or null label leaves tag null unless isDebugEnabled is true, in which case a fixed
     * tag is used.
     */
    private void setTag(String label)  {
        if (!TextUtils.isEmpty(label)) {
            this.tag = label;
        } else if (isDebugEnabled()) {
            this.tag = "DateToStr";
        }
    }

    /**
     * Builds a new formatter on every call, so no SimpleDateFormat instance is shared between
     * callers or threads. A null pattern selects the full timestamp with milliseconds and a
     * numeric zone offset. Returns null if construction fails, for example on an invalid pattern
     * letter.
     */
    private SimpleDateFormat createFormat(String pattern) {
        String frmt = pattern;
        if (frmt == null) {
            frmt = "yyyy-MM-dd HH:mm:ss.SSSZ";
        }
        SimpleDateFormat dateFrmt = null;
        try {
            dateFrmt = new SimpleDateFormat(frmt, Locale.US);
            // UTC makes the output independent of the device zone, so the Z field of the default
            // pattern always prints +0000.
            dateFrmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        } catch (Throwable t) {
            if (tag != null) {
                StringBuilder buf = new StringBuilder();
                buf.append("fail to format date");
                if (pattern != null) {
                    buf.append(" [").append(pattern).append(']');
                }
                Log.w(tag, buf.toString(), t);
            }
        }
        return dateFrmt;
    }

    /**
     * Returns null instead of throwing when formatting fails; reason becomes the start of the
     * debug log line.
     */
    private String formatWith(SimpleDateFormat dateFrmt, Date date, String reason) {
        String retval = null;
        try {
            retval = dateFrmt.format(date);
        } catch (Throwable t) {
            if (tag != null) {
                String when = String.valueOf(date);
                Log.d(tag, reason+" for "+when, t);
            }
        }
        return retval;
    }

    private String formatDefault(Date date) {
        String dateStr = null;
        SimpleDateFormat dateFrmt = createFormat(null);
        if (dateFrmt != null) {
            // A null date means now, so format(null) yields the current UTC timestamp.
            if (date == null) {
                date = new Date();
            }
            dateStr = formatWith(dateFrmt, date, "fail to generate date");
        }
        return dateStr;
    }

    private Date parseQuietly(String dateStr) {
        Date date = null;
        // Null or empty input returns null without building a formatter.
        if (!TextUtils.isEmpty(dateStr)) {
            SimpleDateFormat dateFrmt = createFormat(null);
            if (dateFrmt != null) {
                try {
                    // This ParsePosition overload signals failure by returning null instead of
                    // throwing. It also stops at the end of the matched pattern, so trailing text
                    // after a valid timestamp is ignored.
                    date = dateFrmt.parse(dateStr, new ParsePosition(0));
                } catch (Throwable t) {
                    if (tag != null) {
                        Log.d(tag, "unknown date for "+dateStr, t);
                    }
                }
            }
        }
        return date;
    }

    /**
     * Returns null for a null date and for any failure along the way.
     */
    private String formatRelative(Date date) {
        if (date != null) {
            String logDateFrmt = null;
            boolean addHeader = false;
            long diff = 0;
            try {
                diff = (new Date()).getTime() - date.getTime();
                // 21*60*60*1000 is 75,600,000 ms, which is 21 hours. Beyond that in either
                // direction the result is month, day and hour digits with no sign. Within it, the
                // result is hour, minute and second digits with a sign.
                if (Math.abs(diff) > 21*60*60*1000) {
                    logDateFrmt = "MMddHH";
                } else {
                    logDateFrmt = "HHmmss";
                    addHeader = true;
                }
            } catch (Throwable t) {
                if (tag != null) {
                    Log.w(tag, "fail to log format for "+date, t);
                }
            }
            if (logDateFrmt != null) {
                SimpleDateFormat dateFrmt = createFormat(logDateFrmt);
                if (dateFrmt != null) {
                    String dateStr = formatWith(dateFrmt, date, "fail to generate log date");
                    if (dateStr != null) {
                        if (addHeader) {
                            // diff >= 0 means the date is now or in the past and gets '-', while a
                            // future date gets '+'. Example: a date two hours ago at 13:05:09 UTC
                            // gives "-130509".
                            return ((diff >= 0) ? '-' : '+')+dateStr;
                        } else {
                            return dateStr;
                        }
                    }
                }
            }
        }
        return null;
    }

}
