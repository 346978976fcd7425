/*
 * Hosts service components supplied by a subclass, routes start commands and internal requests to
 * them, and stops the service once they report idle. onCreate builds a PendingRequest holder with
 * a MessageHandler and initializes each listed component against it. onStartCommand wraps the
 * intent in a Request, runs the handleRequest hook and the boot-level check, then dispatches to
 * the intent component; handleCommand routes other requests to the shared component and the list
 * by request type. Boot tracking keeps a small array of elapsed-realtime stamps persisted through
 * ArrayStringCodec and raises a BootUpRequest when a new boot is detected. stopIfIdle releases the
 * components and calls stopSelf, after which start commands are re-sent instead of dispatched.
 */
package com.htc.apputil;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.htc.mobiledata.services.MdServiceComponent;

import java.util.LinkedList;

/**
 * Service that hosts service components, dispatches start commands and requests to them,
 * and stops itself once every component can be unloaded.
 * Subclasses provide their components through {@link #getComponents()}.
 */
public class ServiceRuntime extends Service {
    /**
     * Minimum gaps in ms per boot level (0, 3, 6 and 12 minutes). checkBootState indexes them by
     * the stored stamp count minus one, so at most four stamps can ever be appended; their sum (21
     * minutes) is the refresh period for a single stamp.
     */
    private static final long[] BOOT_GAPS = {0, 1000 * 60 * 3, 1000 * 60 * 6, 1000 * 60 * 12};
    /**
     * Elapsed realtime taken in initialize; mixed into the log id and used to report how long the
     * instance lived.
     */
    private long createdAt;
    /**
     * Boot stamps in elapsed-realtime ms, read and written under bootKey/bootValue; stays null
     * until applyBootKeys accepts a non-empty value.
     */
    private long[] bootTimes;
    private String bootKey;
    /**
     * While this is null, checkBootState does nothing and returns level 0.
     */
    private String bootValue;

    private Context context;

    private String tag;

    /**
     * Passed to isIdle as the "no binding" hint (true when zero or less) and printed in logs.
     */
    private int bindingCount;

    /**
     * Raw list returned by getComponents; each element is cast to a component on use. It is null
     * when the subclass returns null or throws.
     */
    private LinkedList componentList;
    /**
     * Holder shared with every component: the message handler, the intent component, the shared
     * service component and the request id counters.
     */
    private PendingRequest components;

    /**
     * Set just before the non-forced stopSelf; from then on onStartCommand ends start ids and
     * re-sends intents instead of dispatching them.
     */
    private boolean stopping;

    /**
     * Becomes true once package version info has been written into a start log, so the version is
     * printed only once.
     */
    private boolean versionLogged;

    /**
     * Override to name the log tag; null falls back to a fixed tag in initialize.
     */
    public String getName() { return null; }

    /**
     * Override to supply the hosted components; called once from onCreate.
     */
    public LinkedList getComponents() { return null; }

    /**
     * Hook run before dispatch; its result is passed as the forced flag to checkBootState.
     */
    public boolean handleRequest(ServiceRequest._ServiceComponent.Request request) { return false; }

    /**
     * Enables boot tracking only for a non-empty value and reports whether the keys were taken.
     */
    public final boolean setBootKeys(String kk, String vv) { return applyBootKeys(kk, vv); }

    /**
     * Must run on the handler's looper thread or a RuntimeException is thrown; the new component
     * is initialized and the previous one is returned without being released.
     */
    public final ServiceRequest._ServiceComponent replaceSharedComponent(MdServiceComponent comp){ return setSharedComponent(comp); }

    /**
     * Same thread rule as the shared-component swap; returns the replaced intent component, which
     * is not released here.
     */
    public final ServiceRequest._ServiceComponent replaceIntentComponent(ServiceRequest._ServiceComponent comp){ return setIntentComponent(comp); }

    public boolean isLogging(){ return DebugConfig.debugEnabled; }

    /**
     * Captured once when the class loads; gates time tracking in dispatch and stop accounting.
     */
    final static boolean debug = isDebuggable();
    public static final boolean isDebuggable() {
        return false;
    }

    public ServiceRuntime() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The application context is kept so later startService and package lookups outlive this
        // service instance.
        initialize(getApplicationContext());
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Throwable ex = null;
        StringBuilder sb = null;
        boolean result = false;

        // A log line is built only in debuggable builds or while stopping; otherwise it is created
        // later just for a failed dispatch.
        if (isDebuggable() || stopping) {
            sb = new StringBuilder();
            sb.append('[').append(Integer.toHexString(getLogId())).append(".] ");
            if (!versionLogged && (versionLogged = appendVersion(sb))) { sb.append(' '); }
            sb.append("onStartCommand");

            if (stopping) { sb.append("(dying)"); }
            sb.append(" flag:").append(flags);
            sb.append(", id:").append(startId);
        }

        if (stopping) {
            // stopSelfResult returns false when a newer start id exists; any exception is kept and
            // attached to the log line.
            try { result = stopSelfResult(startId); } catch (Throwable e) { if (ex == null) { ex = e; } }
            if (sb != null && !result) { sb.append(", failed"); }

            Object resendResult = null;
            if (sb != null){ sb.append("(resend"); }
            // The intent is started again so it is not lost while this instance is going away; a
            // null intent has nothing to resend and is only noted.
            if (intent != null) {
                try{
                    resendResult = context.startService(intent);
                }catch (Throwable e) {
                    if (ex == null) { ex = e; }
                }
            }
            if (sb != null) {
                if (intent == null){ sb.append(" ignore"); }
                else if (resendResult == null){ sb.append(" fail"); }
                sb.append(')');
            }
        } else {
            if (isDebuggable() && sb != null) { sb.append(", allow:").append(true); }

            // The request carries the start id in replyWhat and the start intent in its data
            // bundle under the key "onStartCommand".
            final ServiceRequest._ServiceComponent.Request request = new ServiceRequest._ServiceComponent.Request((String)null);
            request.uid = Binder.getCallingUid();
            request.pid = Binder.getCallingPid();
            request.replyWhat = startId;
            request.data = new Bundle();
            request.data.putParcelable("onStartCommand", intent);

            // Only requests whose uid is non-null receive a sequence name.
            assignRequestId(request);

            try {
                // Exceptions from the hook are swallowed, which leaves result false.
                result = handleRequest(request);
            } catch (Throwable e) { }
            // timeSpent holds the boot level returned by checkBootState, not a duration; it is
            // logged after "/bt".
            request.timeSpent = checkBootState(result);

            // dispatch to the intent component
            result = dispatchToComponent(components.component, request);

            // Only a failed dispatch is reported, and only when logging is enabled.
            if(!result && isLogging() ){
                if(sb == null){
                    // sb is still null here when the build is not debuggable and the service is
                    // not stopping, so the prefix is built now.
                    if ((sb = new StringBuilder()) != null && !versionLogged && (versionLogged = appendVersion(sb))) { sb.append(' '); }
                    sb.append("onStartCommand").append(' ');
                }else{
                    sb.append(", ");
                }
                if(components.component == null){
                    sb.append("no component for ");
                }else{
                    if(result) sb.append("take"); else sb.append("reject");
                }
                sb.append(" intent from ").append(request.pid).append('/').append(request.uid).append("/bt").append(request.timeSpent);
            }
        }

        if (sb != null){ Log.d(tag, sb.toString(), ex); }
        // Not sticky: the system does not recreate the service after a kill unless new starts are
        // pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

        // Forced stop releases every component without asking whether it is idle, and forced mode
        // never calls stopSelf.
        stopIfIdle(true, rootIntent, getClass());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Same forced release on destruction; passing the class as detector keeps it out of the
        // busy report.
        stopIfIdle(true, null, getClass());
    }

    private void initialize(Context ctx){
        Throwable ex = null;
        createdAt = SystemClock.elapsedRealtime();
        context = ctx;

        // The tag is resolved first because later init failures are logged under it.
        tag = getName();
        if (tag == null) { tag = "SrvReqSrv"; }

        boolean allow = true;
        if (!allow){ Log.w(tag, "permission rule exception", null); }

        // The holder and its handler must exist before components are initialized, since each
        // component receives this holder as its owner.
        components = new PendingRequest();
        components.handler = new MessageHandler(this);

        // A throwing getComponents leaves componentList null; the error is logged only in that
        // case.
        try { componentList = getComponents(); } catch (Throwable e) { ex = e; }
        if (componentList != null) {
            // Components are initialized in list order; a failure in one does not stop the rest.
            for (int i = 0, s = componentList.size(); i < s; i ++) {
                initComponent((ServiceRequest._ServiceComponent)componentList.get(i), components);
            }
        } else {
            if (ex!=null){ Log.e(tag, "fail to create components", ex); }
        }

    }

    /**
     * Null or empty vv leaves the previous keys and stamps untouched and returns false. The keys
     * are stored before loading because loadBootTimes reads them from the fields.
     */
    private boolean applyBootKeys(String kk, String vv){
        boolean out = false;
        if (!TextUtils.isEmpty(vv)) {
            out = true;
            bootKey = kk; bootValue = vv;
            bootTimes = loadBootTimes(context, isDebuggable());
        }
        return out;
    }

    private ServiceRequest._ServiceComponent setSharedComponent(MdServiceComponent comp){
        ServiceRequest._ServiceComponent out = null;
        if (components != null) {
            // Swaps are confined to the handler's thread so they cannot race with message
            // handling.
            if (Looper.myLooper() != components.handler.getLooper()) {
                throw new RuntimeException("replaceSharedServiceComponent can only be called from main thread.");
            }
            out = components.service;
            components.service = comp;
            initComponent(comp, components);
        }
        return out;
    }

    private ServiceRequest._ServiceComponent setIntentComponent(ServiceRequest._ServiceComponent comp){
        ServiceRequest._ServiceComponent out = null;
        if (components != null) {
            if (Looper.myLooper() != components.handler.getLooper()) {
                throw new RuntimeException("replaceIntentServiceComponent can only be called from main thread.");
            }
            out = components.component;
            components.component = comp;
            initComponent(comp, components);
        }
        return out;
    }

    /**
     * init and onHostAttached are guarded separately, so a failing init still gets the attach
     * call; null components are skipped.
     */
    private void initComponent(ServiceRequest._ServiceComponent obj, PendingRequest owner) {
        if (obj != null) {
            try {
                obj.init(context, owner);
            } catch (Throwable cause) {
                logComponentError(obj, "fail to init", cause);
            }
            try {
                obj.onHostAttached(owner);
            } catch (Throwable cause) {
                logComponentError(obj, "fail to load", cause);
            }
        }
    }

    /**
     * Returns whether the component took the request; exceptions count as not taken and are logged
     * with the binding count.
     */
    private boolean dispatchToComponent(ServiceRequest._ServiceComponent obj, ServiceRequest._ServiceComponent.Request request) {
        boolean processed = false;
        if (obj != null) {
            int k = 0;

            // Seeds startTime with the first non-zero stamp: with stamps {0, 5000} index 0 gives
            // 0, the loop goes on, and index 1 sets 5000. If all stamps are zero it stays 0 and is
            // retried on the next dispatch.
            if (obj.startTime == 0 && bootTimes != null) {
                while (obj.startTime == 0 && k < bootTimes.length) { obj.startTime = bootTimes[k++]; }
            }

            Throwable ex = null;
            try { processed = obj.dispatch(request); } catch (Throwable e) { ex = e; }

            if (processed) {
                // Time tracking runs only when debug was set at class load and the component
                // reports ready.
                if (debug && obj.isReady()) { obj.trackTime(true); }

                if (isDebuggable()) {
                    int type = classifyRequest(request);
                    StringBuilder sb = new StringBuilder();
                    sb.append("command: [type").append(type).append(' ').append(request).append("] accepted");
                    // The "by" suffix is left out when the request is a peer request aimed at
                    // exactly this component's class.
                    if (request.peer == null || !sameClass(request.requestClass, obj.getClass())) {
                        sb.append(" by ").append(ServiceRequest.stripPrefix(obj.getClass().getCanonicalName(), context.getPackageName()));
                    }
                    Log.d(tag, sb.toString());
                }
            } else {
                if (ex != null) { logComponentError(obj, "fail to run("+bindingCount+")", ex); }
            }
        }
        return processed;
    }

    private int getLogId() {
        // Keeps the low 12 bits of the identity hash XOR the creation time: hash 0x1234ABCD with
        // createdAt 0x5000 gives 0x1234FBCD, masked to 0xBCD.
        return 0x0fff & (System.identityHashCode(ServiceRuntime.this) ^ (int)createdAt);
    }

    private void setTagFromId(ServiceRequest._ServiceComponent.Request request){
        if (request != null){
            // Fallback name without a sequence number, for example "bcd..".
            request.name = Integer.toHexString(getLogId()) + "..";
        }
    }

    /**
     * Requests with a null uid are left unnamed. The per-holder id is taken lazily from the log id
     * and the counter is bumped on each call.
     */
    private void assignRequestId(ServiceRequest._ServiceComponent.Request request) {
        if (request != null && request.getUid() != null) {
            if (components != null) {
                if (components.requestId == null) { components.requestId = getLogId(); }
                components.startTime ++;
                // If the counter overflows to zero or a negative value it restarts at 1, so names
                // never carry a non-positive sequence.
                if(components.startTime <= 0){ components.startTime = 1; }

                // For id 0xbcd and counter 3 the name becomes "bcd.3.".
                request.name = Integer.toHexString(components.requestId) + "." + Long.toHexString(components.startTime) + ".";
            } else {
                setTagFromId(request);
            }
        }
    }

    private long[] loadBootTimes(Context ctx, boolean trace) {
        Throwable ex = null;
        long[] out = null;
        try{
            // Stamps are parsed with ':' as separator; any exception leaves the result null, which
            // callers treat as "no stamps stored".
            out = new ArrayStringCodec(ctx, ':').readLongs(bootKey, bootValue);
        } catch (Throwable e) { ex = e; }
        // When tracing, the stamps are logged in hex together with any read error.
        if (trace) {
            StringBuilder sb = new StringBuilder();
            sb.append("default boot-times");
            if (out == null) {
                sb.append(" null");
            }else{
                sb.append(": [");
                int k = 0, p = out.length;
                while (k < p) { sb.append(' ').append(Long.toHexString(out[k++])); }
                sb.append(']');
            }
            Log.d(tag, sb.toString(), ex);
        }
        return out;

    }

    /**
     * Persists the current stamps. In debuggable builds the stored values are read back first so
     * the log shows an add, a remove or an old-to-new update.
     */
    private void saveBootTimes(){
        StringBuilder sb = null;
        if (isDebuggable() && (sb = new StringBuilder()) != null) {
            long[] lastBootTimes = loadBootTimes(context, false);
            if(lastBootTimes == null){
                if (bootValue != null) {
                    sb.append("add new boot-times:");
                    for(long bt : bootTimes){
                        sb.append(' ').append(Long.toHexString(bt));
                    }
                }
            }else{
                if(bootValue == null){
                    sb.append("remove boot-times:");
                    for(long bt : lastBootTimes){
                        sb.append(' ').append(Long.toHexString(bt));
                    }
                }else{
                    sb.append("update boot-times: [");
                    for(long bt : lastBootTimes){
                        sb.append(' ').append(Long.toHexString(bt));
                    }
                    sb.append("] -> [");
                    for(long bt : bootTimes){
                        sb.append(' ').append(Long.toHexString(bt));
                    }
                    sb.append(']');
                }
            }
        }
        Throwable ex = null;
        try{
            // The write covers bootTimes under the current key and value; failures are collected
            // and reported below.
            new ArrayStringCodec(context, ':').writeLongs(bootTimes, true, bootKey, bootValue);
        } catch (Throwable e) {
            ex = e;
        }

        boolean fail = ex != null;

        // If a debug line was written it already carries the exception, so the separate warning is
        // suppressed.
        if (sb != null && sb.length() > 0){
            Log.d(tag, sb.toString(), ex);
            fail = false;
        }
        if (fail){
            Log.w(tag, "fail to update boot-times", ex);
        }
    }

    // Updates the stored boot times and returns the current boot level; a new boot is notified with a BootUpRequest.
    private int checkBootState(boolean forced) {
        // Level 0 is returned when boot tracking is off or a new boot is started without force.
        int out = 0;
        if(bootValue != null) {
            boolean changed = false;
            StringBuilder sb = null;
            long ms = SystemClock.elapsedRealtime();

            if (isDebuggable() && (sb = new StringBuilder()) != null) { sb.append("boot-check"); }

            // A null array means nothing was stored yet, which is treated as a first boot.
            if(bootTimes != null){
                boolean append = false;
                int p = bootTimes.length;
                if (p > 1) {
                    if (!forced) {
                        // Counts the leading stamps that are not in the future. A stamp later than
                        // now means elapsed realtime restarted, so a new boot is recorded.
                        while (out < p && bootTimes[out] <= ms) { out ++; }
                        if (out < p) {
                            changed = true;
                            if (sb != null){ sb.append(" new-boot (earlier@").append(out).append(") created"); }
                        } else {
                            // With every stamp in the past, a new stamp is appended once the gap
                            // for the last level has passed. Stamps {1000, 200000} at now 400000:
                            // gap end 200000 + 180000 = 380000 has passed, so now is appended and
                            // level 2 is returned; at now 300000 level 1 is returned.
                            if (p <= BOOT_GAPS.length) {
                                long gapEnd = bootTimes[p - 1] + BOOT_GAPS[p - 1];
                                if (gapEnd <= ms) {
                                    append = true;
                                    if (sb != null){
                                        sb.append(" gap");
                                        if (ms > gapEnd){ sb.append('+').append(Long.toHexString(ms - gapEnd)); }
                                        sb.append('@').append(p).append(" finally");
                                    }
                                    // Incrementing here cancels the decrement below, so an append
                                    // returns the old count as the new level and no append returns
                                    // count minus one.
                                    out ++;
                                }
                            }
                            out --;
                        }
                    } else {
                        if (sb != null) { sb.append(" new-boot created"); }
                        changed = true;
                    }
                } else if (p > 0) {
                    // One stamp: a future stamp means a new boot; otherwise the level is 1 and a
                    // forced call appends a second stamp.
                    long bootAt = bootTimes[0];
                    if(bootAt > ms){
                        changed = true; if (sb != null){ sb.append(" new-boot (earlier) override"); }
                    } else {
                        out = 1;
                        if(forced){
                            append = true;
                            if (sb != null){ sb.append(" boot finally"); }
                        }else {
                            // Without force, once the summed gaps (21 minutes) have passed since
                            // the single stamp it is moved to now and saved, while the level stays
                            // 1.
                            long allGaps = 0;
                            for(long bt : BOOT_GAPS) { allGaps += bt; }
                            if(allGaps + bootAt <= ms){
                                bootTimes[0] = ms;
                                saveBootTimes();
                            }
                        }
                    }
                } else {
                    // An empty stored array also counts as a new boot.
                    if (sb != null){ sb.append(" lost created"); }
                    changed = true;
                }

                if(append){
                    // The array is copied one slot longer with now at the end and saved right
                    // away.
                    long[] arr = new long[p + 1];
                    System.arraycopy(bootTimes, 0, arr, 0, p);
                    arr[p] = ms;
                    bootTimes = arr;

                    saveBootTimes();

                    if(sb != null){ sb.append('[').append(Long.toHexString(ms)).append('@').append(p).append(']'); }
                }
            }else{
                if(sb != null){ sb.append(" 1st created"); }
                changed = true;
            }

            if(changed){
                // A new boot keeps a single stamp, or two when forced, with now in the last slot
                // and zero before it; the level returned is the last index (0, or 1 when forced).
                int k = forced ? 2 : 1;
                bootTimes = new long[k];
                --k; out = k; bootTimes[k] = ms;
                saveBootTimes();

                // The boot notice goes through handleCommand with peer false, so handleRequest and
                // this check are not run again for it.
                ServiceRequest._ServiceComponent.BootUpRequest request = new ServiceRequest._ServiceComponent.BootUpRequest((String)null, getClass()); setTagFromId(request);
                handleCommand(request, false);

                if(sb != null){
                    sb.append('[').append(Long.toHexString(ms));
                    if(forced) sb.append("@bt");
                    sb.append("] and notify boot");
                }
            }else{
                if(sb != null){ sb.append(' ').append(Long.toHexString(ms)).append("@level").append(out); }
            }

            if (sb != null){ Log.d(tag, sb.toString()); }
        }
        return out;
    }

    private boolean sameClass(Class cls1, Class cls2){
        // Compares for identity, so a subclass never matches; two nulls count as equal.
        return (cls1 != null && cls2 != null) ? (cls1 == cls2) : (cls1 == null && cls2 == null);
    }
    /**
     * Types: 1 carries a result or data, 2 is a Request subclass without payload, 3 is either of
     * those flagged broadcast, 4 is a peer request with a target class, 5 the same marked dropped,
     * 0 anything else including a peer request without a target.
     */
    private int classifyRequest(ServiceRequest._ServiceComponent.Request request){
        int type = 0;
        if (request != null) {
            if (request.peer == null){
                if(request.result != null || request.data != null){
                    type = 1;
                }else if(!sameClass(request.getClass(), ServiceRequest._ServiceComponent.Request.class)){
                    type = 2;
                }
                if(type != 0 && request.broadcast){
                    type = 3;
                }
            }else if (request.requestClass != null){
                type = request.dropped ? 5 : 4;
            }
        }
        return type;
    }
    /**
     * Routes a command by its type. With peer true and a non-null uid the hook and the boot check
     * run first; a command that no component takes may be returned to the handler as dropped and
     * triggers components.send.
     */
    void handleCommand(Object param, boolean peer){
        boolean result = false;
        Boolean local = Boolean.TRUE;
        StringBuilder sb = null;
        int type = 0;
        if(isLogging() && (sb = new StringBuilder()) != null){ sb.append("Unacceptable command: "); }

        if (param != null) {
            if (param instanceof ServiceRequest._ServiceComponent.Request) {
                ServiceRequest._ServiceComponent.Request request = (ServiceRequest._ServiceComponent.Request)param;

                if(peer && request.getUid() != null){
                    boolean pcessed = false;
                    try {
                        pcessed = handleRequest(request);
                    } catch (Throwable e) { }
                    request.timeSpent = checkBootState(pcessed);
                }

                type = classifyRequest(request);

                switch (type) {
                    case 1:
                    case 2:
                        // The shared component is tried first, then the list in order, stopping at
                        // the first that takes the request.
                        if (components != null){
                            assignRequestId(request);
                            result = dispatchToComponent(components.service, request);
                        }

                        if (!result && componentList != null) {
                            int k = 0, p = componentList.size();
                            while (!result && k < p) { result = dispatchToComponent((ServiceRequest._ServiceComponent)componentList.get(k), request); k ++; }
                        }
                        break;
                    // Broadcasts go to every component and succeed if any takes them; local false
                    // means an unhandled broadcast is neither dropped back nor logged.
                    case 3:
                        if (components != null){
                            assignRequestId(request);
                            result = dispatchToComponent(components.service, request);
                        }
                        if (componentList != null) {
                            int k = 0, p = componentList.size();
                            while (k < p) {
                                result |= dispatchToComponent((ServiceRequest._ServiceComponent)componentList.get(k), request);
                                k ++;
                            }
                        }
                        local = Boolean.FALSE;
                        break;
                    case 4:
                    case 5:
                        // Targeted requests reach only components whose class equals requestClass
                        // exactly, shared component first.
                        if (components != null && components.service != null && sameClass(request.requestClass, components.service.getClass())) {
                            result = dispatchToComponent(components.service, request);
                        }
                        if (!result && componentList != null) {
                            int k = 0, p = componentList.size();
                            while (!result && k < p) {
                                ServiceRequest._ServiceComponent obj = (ServiceRequest._ServiceComponent)componentList.get(k);
                                if(obj!=null && sameClass(request.requestClass, obj.getClass())){
                                    result = dispatchToComponent(obj, request);
                                }
                                k ++;
                            }
                        }

                        // Type 4 gets null so it is logged but not dropped back; type 5 is already
                        // a dropped copy and is neither dropped again nor logged.
                        if (type == 4) {
                            local = null;
                        } else {
                            local = Boolean.FALSE;
                        }
                        break;
                }


                if(!result){ // not acceptable
                    // Only types 0, 1 and 2 are copied, marked dropped and posted to the handler
                    // as message 2; send failures are ignored.
                    if (components != null && components.handler != null && local != null && local) {
                        ServiceRequest._ServiceComponent.Request drop = ServiceRequest._ServiceComponent.copyResult(request, tag);
                        if(drop != null){ drop.dropped = true;
                            try {
                                components.handler.sendMessage(components.handler.obtainMessage(2, drop));
                            } catch (Throwable e) { }
                        }
                    }

                    // The log line is discarded for types whose local flag is false.
                    if(sb == null || (local != null && !local.booleanValue()) ){ sb = null;
                    }else{
                        sb.append("[type").append(type).append(' ').append(request).append(']');
                        switch (type) {
                            case 4:
                            case 5:
                                sb.append(" not processed");
                                break;
                            default:
                                int n = 0;
                                sb.append(" not acceptable by ");
                                if (componentList != null) n += componentList.size();
                                // The count covers the listed components plus the shared one when
                                // present.
                                if (components != null && components.service != null) n += 1;
                                sb.append(n).append(" components");
                        }
                    }
                }
            }else{
                // A non-request payload still drives the boot check when it comes through the peer
                // path.
                if (peer){ checkBootState(false); }
                if (sb != null){ sb.append("data-type"); }
            }
        }else{
            if (peer){ checkBootState(false); }
            if (sb != null){ sb.append("parameter"); }
        }

        if(!result) {
            if (sb != null) { Log.d(tag, sb.toString()); }
            // Every unprocessed command, including an empty broadcast, ends with a send of this
            // class through the holder.
            if (components != null) { components.send(getClass()); }
        }
    }

    /**
     * A null component counts as unloadable, and so does one whose isIdle throws, since the result
     * keeps its default of true.
     */
    private boolean canUnload(ServiceRequest._ServiceComponent obj){
        boolean yes = true;
        if(obj != null) {
            try {
                yes = obj.isIdle(bindingCount <= 0);
            } catch (Throwable cause) { logComponentError(obj, "fail to unload detection("+bindingCount+")", cause); }
        }
        return yes;
    }

    /**
     * Returns true only when logging is on and the component said it was not idle just before
     * release, so "running" in the stop log counts components released while busy; release is
     * attempted regardless.
     */
    private boolean unloadComponent(ServiceRequest._ServiceComponent obj) {
        boolean out = false;
        if(obj != null){
            if(isLogging()) {
                boolean idle = false;
                try{
                    idle = obj.isIdle(true);
                }catch(Throwable e) { }
                if(!idle){ out = true; }
            }

            try{
                obj.release();
            }catch(Throwable cause) { logComponentError(obj, "fail to unload("+bindingCount+")", cause); }
        }
        return out;
    }

    /**
     * @param forced : unload all components without checking whether they are idle
     */
    void stopIfIdle(boolean forced, Intent newIntent, Object detector) {
        boolean idle;
        Class detectorCls, busyCls = null;

        // The detector may be a class or an instance; its class is kept out of the busy report so
        // a caller does not name itself.
        detectorCls = detector != null ? (detector instanceof Class ? (Class)detector : detector.getClass()) : null;

        long totalTime = 0, trackN = 0;
        int running = 0;
        if (componentList != null) {
            int p = componentList.size();
            // Without debug the scan stops at the first busy component. With debug it walks every
            // component to total tracked time, and after a busy one it checks only those that have
            // started.
            if (!forced) {
                idle = true;
                boolean checking = true;
                StringBuilder busyLog = null;
                for (int k = 0; checking && k < p; k ++) {
                    ServiceRequest._ServiceComponent component = (ServiceRequest._ServiceComponent)componentList.get(k);
                    if (component != null) {
                        if (debug) {
                            boolean unloadable = true;
                            long costTime = component.totalTime;
                            if (idle) {
                                idle = canUnload(component);
                                if (idle) {
                                    costTime = component.trackTime(false);
                                } else {
                                    if (busyCls == null && !sameClass(component.getClass(), detectorCls)) busyCls = component.getClass();
                                    costTime += ServiceRequest.elapsedTime(component);
                                    unloadable = false;
                                }
                            } else if (component.startedAt != null) {
                                unloadable = canUnload(component);
                                if (unloadable) {
                                    costTime = component.trackTime(false);
                                } else {
                                    costTime += ServiceRequest.elapsedTime(component);
                                }
                            }
                            if (costTime > 0) { trackN ++; totalTime += costTime; }
                            if (!unloadable) {
                                // busyLog is never created, so only the tag lookup takes effect here
                                try {
                                    busyLog.append(component.getLogTag());
                                    busyLog.append(' ');
                                } catch (Throwable e) { }
                            }
                        } else {
                            idle = canUnload(component);
                            if (!idle) {
                                if (busyCls == null && !sameClass(component.getClass(), detectorCls)) busyCls = component.getClass();
                                checking = false;
                            }
                        }
                    }
                }

                // The intent and shared components are asked only when the whole list is idle, in
                // that order.
                if(components != null) {
                    if (idle) {
                        idle = canUnload(components.component);
                        if (components.component != null && !idle && busyCls == null && !sameClass(components.component.getClass(), detectorCls)) busyCls = components.component.getClass();
                    }
                    if (idle) {
                        idle = canUnload(components.service);
                        if (components.service != null && !idle && busyCls == null && !sameClass(components.service.getClass(), detectorCls)) busyCls = components.service.getClass();
                    }
                }
            } else {
                idle = true;
            }

            // Release happens on force or when all are idle; when componentList is null nothing is
            // released here, yet the service is still treated as idle.
            if (forced || idle) {
                for (int k = 0; k < p; k ++) {
                    ServiceRequest._ServiceComponent component = (ServiceRequest._ServiceComponent)componentList.get(k);
                    if(unloadComponent(component)){
                        running ++;
                    }
                    if (debug) {
                        if(component != null) component.trackTime(false);
                        if (!idle && component.totalTime > 0){ trackN ++; totalTime += component.totalTime; }
                    }
                }

                if(components != null) {
                    if(unloadComponent(components.component)){ running ++; }
                    if(unloadComponent(components.service)){ running ++; }
                }
            }
        } else {
            idle = true;
        }

        if (idle) {
            StringBuilder sb = null;
            // The stop line starts with the log id and marks forced stops, a stop already under
            // way, and the action of a new intent.
            if (isLogging() || isDebuggable()){
                (sb = new StringBuilder()).append('[').append(Integer.toHexString(getLogId())).append(".] ");
                sb.append("Stop");
                if (forced) {
                    sb.append("(f");
                    if (stopping){ sb.append("-done"); }
                    if(newIntent != null){ sb.append(' ').append(newIntent.getAction()); }
                    sb.append(')');
                } else if (stopping) {
                    sb.append("(done)");
                }

                sb.append(" when ").append(running).append(" running");
                if (bindingCount > 0){ sb.append(" and ").append(bindingCount).append(" binding"); }
                if (debug && componentList != null && componentList.size() > 0 && totalTime > 0 && trackN > 0){
                    // Components costing more than the average are listed: totals 100, 300 and 800
                    // ms give an average of 400, so only the 800 ms one appears.
                    long avgTime = totalTime / trackN;
                    sb.append(", top:");
                    for(ServiceRequest._ServiceComponent component : (LinkedList<ServiceRequest._ServiceComponent>)componentList){
                        if(component!=null && component.totalTime > avgTime) {
                            sb.append(' ').append(component.getLogTag()).append('(').append(component.totalTime).append(" ms)");
                        }
                    }
                }
            }

            // stopping is set before stopSelf so starts arriving before destruction take the
            // resend path; forced calls from onDestroy and onTaskRemoved skip this.
            if(!forced){ stopping = true; stopSelf(); }

            if(isLogging() && sb != null){
                sb.append(", in ").append(SystemClock.elapsedRealtime() - createdAt).append("ms");
                Log.d(tag, sb.toString(), null);
            }
        } else {
            // When busy, debuggable builds log the uptime, whether a stop was already requested,
            // bindings, and the first busy class with the detector.
            if(isDebuggable()) {
                StringBuilder sb = new StringBuilder();
                sb.append('[').append(Integer.toHexString(getLogId())).append(".] ");
                sb.append(SystemClock.elapsedRealtime() - createdAt).append(" ms: ");
                if(stopping){ sb.append("Almost stop"); }else{ sb.append("Keep running"); }
                if(bindingCount > 0){ sb.append(": ").append(bindingCount).append(" binding"); }
                Class[] arr = null;
                if(busyCls != null){ arr = new Class[]{busyCls, detectorCls}; }
                else if(detectorCls != null){ arr = new Class[]{detectorCls}; }
                if(arr != null && arr.length > 0 && arr[0] != null){
                    sb.append(", ").append(ServiceRequest.stripPrefix(arr[0].getCanonicalName(), context.getPackageName())).append(" busying");
                    if(arr.length > 1 && arr[1] != null){
                        sb.append(" [detector ").append(ServiceRequest.stripPrefix(arr[1].getCanonicalName(), context.getPackageName())).append(']');
                    }
                }
                Log.d(tag, sb.toString());
            }
        }
    }

    /**
     * An empty tag counts as missing. These warnings always use a fixed tag rather than the
     * instance tag.
     */
    private void logComponentError(ServiceRequest._ServiceComponent comp, String text, Throwable exp){
        String det = null;
        if(comp != null) {
            try{ det = comp.getLogTag(); }catch(Throwable e){  }
            if(det != null && !(det.length() > 0) ) det = null;
        }
        StringBuilder sb = new StringBuilder();
        if(det != null){ sb.append('[').append(det).append("] "); }
        sb.append("component ").append(text);
        Log.w("SvcpRuntime", sb.toString(), exp);
    }

    /**
     * Appends the version code and optional name; returns true only when package info was found,
     * which onStartCommand uses to print the version once.
     */
    private boolean appendVersion(StringBuilder sb){
        PackageInfo pki = null;
        if (sb != null){
            try{
                PackageManager pm = context.getPackageManager();
                if (pm != null) { pki = pm.getPackageInfo(context.getPackageName(), 0); }
            }catch(Throwable e){ }
            if (pki != null){
                sb.append('v').append(pki.versionCode);
                if (pki.versionName != null){ sb.append('-').append(pki.versionName); }
            }
        }
        return pki != null;
    }
}
