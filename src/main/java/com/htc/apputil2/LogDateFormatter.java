/*
 * Turns a Date into a short log stamp. format hands the date to formatLogDate, which compares it
 * with the current time to pick a pattern, builds a fresh UTC SimpleDateFormat through
 * createFormat and formats through formatOrNull. Each step catches its own failure, so any
 * problem, and a null date, yields null instead of an exception. Warnings reach the log only when
 * a tag is set.
 */
package com.htc.apputil2;

import android.text.TextUtils;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date formatter for log lines <br>
 * Generates date formatted string according to current time <br>
 */
public class LogDateFormatter {
    public LogDateFormatter(String tag) {
        this.setTag(tag) ;
    }

    /**
     * Convert the 'date' into readable String
     */
    public String format(Date date) {
        return this.formatLogDate(date) ;
    }

    // check to see if we should do debug actions
    public static final boolean isDebugEnabled() {
        return false ;
    }

    /**
     * Null means silent. setTag leaves it null for an empty tag because isDebugEnabled returns
     * false, and every log call checks it first.
     */
    private String tag ;
    private void setTag(String tag) {
        if ( ! TextUtils.isEmpty(tag) ) {
            this.tag = tag ;
        } else if ( isDebugEnabled() ) {
            this.tag = "DateToStr" ;
        }
    }

    /**
     * A null pattern falls back to a full timestamp pattern, and a rejected pattern returns null.
     * A new instance is built on each call, so no SimpleDateFormat is shared between threads.
     */
    private SimpleDateFormat createFormat(String pattern) {
        String actualPattern = pattern == null ? "yyyy-MM-dd HH:mm:ss.SSSZ" : pattern ;
        SimpleDateFormat format = null ;
        try {
            format = new SimpleDateFormat(actualPattern, Locale.US) ;
            format.setTimeZone(TimeZone.getTimeZone("UTC")) ;
        } catch (Throwable ex) {
            if (tag != null) {
                StringBuilder buf = new StringBuilder() ;
                buf.append("fail to format date") ;
                if (pattern != null) buf.append(" [").append(pattern).append(']') ;
                Log.w(tag, buf.toString(), ex) ;
            }
        }
        return format ;
    }
    private String formatOrNull(SimpleDateFormat format, Date date, String message) {
        String dateString = null ;
        try {
            dateString = format.format(date) ;
        } catch (Throwable ex) {
            if (tag != null) {
                Log.d(tag, message + " for " + date, ex) ;
            }
        }
        return dateString ;
    }
    /**
     * Example: a date two hours ago gives diff 7200000, inside the window, so pattern HHmmss is
     * formatted in UTC rather than the device zone and prefixed with '-', giving a stamp such as
     * -143005. A date three days old uses MMddHH with no sign, giving a stamp such as 061514.
     */
    private String formatLogDate(Date date) {
        if (date != null) {
            boolean today = false ;
            String pattern = null ;
            Throwable err = null ;
            long diff = 0 ;
            try {
                Date now = new Date() ;
                long time = now.getTime() - date.getTime() ;
                // within 21 hours of now only the time of day is shown
                today = Math.abs(diff = time) <= 75600000L ;
                pattern = today ? "HHmmss" : "MMddHH" ;
            } catch (Throwable ex) {
                err = ex ;
            }
            if (err != null && tag != null) {
                String message = "fail to log format for " + date ;
                Log.w(tag, message, err) ;
            }
            if (pattern != null) {
                SimpleDateFormat format = createFormat(pattern) ;
                if (format != null) {
                    String dateString = formatOrNull(format, date, "fail to generate log date") ;
                    if (dateString != null) {
                        if (today) {
                            // '-' for a past date, '+' for a future one
                            char sign = diff >= 0 ? '-' : '+' ;
                            dateString = sign + dateString ;
                        }
                        return dateString ;
                    }
                }
            }
        }
        return null ;
    }
}
