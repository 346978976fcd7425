package com.htc.apputil;

/**
 * Timing and naming helpers shared by the service request classes
 */
public class ServiceRequest {

    //the time since the component was marked as started, 0 if not tracked (debug only)
    static long elapsedTime(ServiceRequest$_ServiceComponent req) {
        // Only a debug build with a start mark measures anything; every other case reports 0.
        if (ServiceRuntime.debug && req != null && req.startedAt != null) {
            return android.os.SystemClock.elapsedRealtime() - req.startedAt;
        }

        return 0L;
    }

    //marks the start, or adds the span since the start mark to the total time (debug only)
    static long accumulateTime(ServiceRequest$_ServiceComponent req, boolean started) {
        long measured = 0L;
        if (ServiceRuntime.debug && req != null) {
            if (started) {
                // A second start call keeps the first mark, so a repeated start does not shorten
                // the measured span.
                if (req.startedAt == null) {
                    req.startedAt = android.os.SystemClock.elapsedRealtime();
                }
            } else if (req.startedAt != null) {
                // For example, a start at 1000 and a stop at 1250 add 250 ms. Clearing the mark
                // makes a repeated stop add nothing.
                req.totalTime += android.os.SystemClock.elapsedRealtime() - req.startedAt;
                req.startedAt = null;
            }

            measured = req.totalTime;
        }

        return measured;
    }

    static String stripPrefix(String subject, String prefix) {
        if (subject != null && prefix != null) {
            int len = prefix.length();
            // The check is strictly longer, so a subject equal to the prefix comes back unchanged
            // and never empty.
            if (subject.length() > len && subject.startsWith(prefix)) {
                subject = subject.substring(len);
            }
        }

        return subject;
    }
}
