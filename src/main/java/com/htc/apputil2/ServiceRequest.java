package com.htc.apputil2;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.Log;

/**
 * Static helpers shared by ApiCall, RequestTarget, ParcelableRequest and ComponentHostService:
 * class lookup, parcelling, descriptions, result delivery and run-time accounting.
 */
public class ServiceRequest {

    // index of the class in the array by identity, -1 if absent
    static int indexOfClass(Class c, Class[] classes) {
        if (classes != null) {
            for (int i = 0; i < classes.length; i++) {
                if (classes[i] == c) {
                    return i;
                }
            }
        }
        return -1;
    }

    // the parcel the request came from, or a new one wrapping it
    static Parcelable toParcelable(ApiCall c) {
        return (c.parcelable != null) ? c.parcelable : new ParcelableRequest(c);
    }

    // the request a ParcelableRequest carries; a non-null name replaces the request's name
    static ApiCall fromParcelable(Parcelable p, String name) {
        ApiCall c = (p instanceof ParcelableRequest) ? ((ParcelableRequest)p).request : null;
        if (c == null) {
            throw new IllegalArgumentException("no request in " + p);
        }
        if (name != null) {
            c.name = name;
        }
        return c;
    }

    // one int per 32 flags, bit i for flag i
    static void writeFlags(Parcel out, boolean[] bools) {
        for (int i = 0; i < bools.length; i += 32) {
            int bits = 0;
            for (int j = 0; (j < 32) && (i + j < bools.length); j++) {
                bits |= bools[i + j] ? (1 << j) : 0;
            }
            out.writeInt(bits);
        }
    }

    static void readFlags(Parcel in, boolean[] bools) {
        for (int i = 0; i < bools.length; i += 32) {
            int bits = in.readInt();
            for (int j = 0; (j < 32) && (i + j < bools.length); j++) {
                bools[i + j] = (bits & (1 << j)) != 0;
            }
        }
    }

    // the object's own text (class@hash), then #name, status and target class
    static String describe(ApiCall c, String fallback) {
        StringBuilder sb = new StringBuilder(fallback);
        sb.append('#');
        sb.append(c.getName());
        sb.append(" s");
        sb.append(c.status);
        if (c.targetClass != null) {
            sb.append(" to ");
            sb.append(c.targetClass.getSimpleName());
        }
        return sb.toString();
    }

    // appends "[name] " to the trace when given, and answers it
    static String describeTo(ApiCall c, StringBuilder trace) {
        String text = "[" + ((c != null) ? c.getName() : "-") + "] ";
        if (trace != null) {
            trace.append(text);
        }
        return text;
    }

    static void logError(String tag, ApiCall c, String note, Throwable t) {
        Log.w(tag, describeTo(c, null) + note, t);
    }

    static Throwable validate(RequestTarget t, ApiCall c) {
        return validateWith(t, c, true);
    }

    // a missing request is an error; with applies, so is a request already finished
    static Throwable validateWith(RequestTarget t, ApiCall c, boolean applies) {
        if (c == null) {
            return new IllegalArgumentException("request required");
        }
        return (applies && c.isFinished())
            ? new IllegalStateException(describeTo(c, null) + "already finished") : null;
    }

    /**
     * Stores the result on the request, marks it finished (status 4) and posts it to the session,
     * where a finished request answers to the session's shared component, and one that a
     * component submitted to that component.
     */
    static Throwable deliver(RequestTarget t, ApiCall c, Object r, Bundle x, boolean debug) {
        Throwable e = validateWith(t, c, true);
        if (e == null) {
            c.result.set(r);
            if (x != null) {
                c.extras = x;
            }
            c.status = 4;
            // a request that a component submitted answers to it: status 5, looked up by targetClass
            if (c.targetClass != null) {
                c.parent = c;
                c.status = 5;
            }
            ThreadInfo session = t.session;
            if ((session != null) && (session.worker != null)) {
                e = session.worker.dispatchToChain(new ProviderStateHolder(c,
                    (c.parent == null) ? session.sharedComponent : null, t.getElapsed(), false));
            }
        }
        if (debug && (e != null)) {
            logError(t.logTag, c, "fail to deliver", e);
        }
        return e;
    }

    /**
     * true marks the start of a run, false adds the span since the mark to the total; the total
     * including a running span is answered (debug only, 0 otherwise).
     */
    static long elapsedFor(RequestTarget t, Boolean running) {
        long total = 0L;
        if (t.isDebug()) {
            long now = SystemClock.elapsedRealtime();
            total = (t.cachedValue != null) ? t.cachedValue : 0L;
            if (Boolean.TRUE.equals(running)) {
                if (t.startTime == 0) {
                    t.startTime = now;
                }
            } else if (t.startTime != 0) {
                total += now - t.startTime;
                if (running != null) {
                    t.cachedValue = total;
                    t.startTime = 0;
                }
            }
        }
        return total;
    }

    static String getComponentLabel(RequestTarget t, String[] filters) {
        String label = null;
        try {
            label = t.describe();
        } catch (Throwable e) {
        }
        return (label != null) ? label : getClassLabel(t.getClass().getName(), filters);
    }

    // the class name without the first filter (package) that prefixes it
    static String getClassLabel(String name, String[] filters) {
        if ((name != null) && (filters != null)) {
            for (String prefix : filters) {
                if ((prefix != null) && (name.length() > prefix.length() + 1)
                        && name.startsWith(prefix + ".")) {
                    return name.substring(prefix.length() + 1);
                }
            }
        }
        return name;
    }

    static long reportRunTime(RequestTarget t, StringBuilder sb) {
        long time = t.elapsedFor(null);
        if ((sb != null) && (time > 0)) {
            sb.append(" (");
            sb.append(time);
            sb.append(" ms)");
        }
        return time;
    }

    static Class resolveClass(String name, String error) {
        Class c = null;
        if (name != null) {
            try {
                c = Class.forName(name, true, ServiceRequest.class.getClassLoader());
            } catch (Throwable e) {
                Log.w("SrvReqCompnt", error + name, e);
            }
        }
        return c;
    }

    // a new request through the (String) constructor, else the no-argument one
    static ApiCall createInstance(Class clazz, String name) {
        ApiCall c = null;
        Throwable error = null;
        try {
            c = (ApiCall)clazz.getConstructor(String.class).newInstance(name);
        } catch (Throwable e) {
            try {
                c = (ApiCall)clazz.getConstructor().newInstance();
                c.name = name;
            } catch (Throwable e2) {
                error = e2;
            }
        }
        if (c == null) {
            Log.w("SrvReqCompnt", "unable to create " + clazz, error);
        }
        return c;
    }
}
