package com.htc.apputil2;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A service that hosts a list of {@link RequestTarget} components and passes each incoming
 * command to the first component which accepts it.
 * Derived classes implement {@link #createComponents()} to create the list of components.
 */
public class ComponentHostService extends Service {

    /**
     * Fallback log tag, used by initRuntime whenever getLogTag returns null.
     */
    static final String TAG = "SrvReqSrv";
    /**
     * Minimum gaps in milliseconds, compared against SystemClock.elapsedRealtime values, indexed
     * by the number of stored boot times minus one. With two stored times {t, t}, a third is
     * appended once now >= t + 45000. Growth by gap stops when the array reaches gapDelays.length
     * entries, so that path keeps at most five stamps.
     */
    private static final long[] gapDelays = { 0, 45000, 180000, 360000, 720000, };

    /**
     * Set by initHandler in onCreate; feeds the instance tag and the "ms" durations in stop logs.
     */
    private long startTime;
    /**
     * canRetry receives whether this is zero or less, and error and stop messages print it.
     */
    private int bindingCount;
    /**
     * Set only by stopIfIdle when it stops the service; from then on onStartCommand stops each
     * start id and resends its intent instead of dispatching it.
     */
    private boolean dying;
    /**
     * Non-null only between onCreate and the first initRuntime call, so it doubles as the flag
     * that makes initRuntime run once.
     */
    private Handler handler;
    private Context context;
    String logTag;
    /**
     * Holds the per-intent and shared components, the boot-up class, the worker thread, and the
     * tag base and sequence used for command names; null until initRuntime runs.
     */
    ThreadInfo session;
    /**
     * Ordered list of non-null components; stays null when createComponents returns null or
     * throws.
     */
    LinkedList components;
    /**
     * Parallel to acceptedIndexes: entry k pairs a command class with the list index that accepted
     * it. Both arrays are non-null only while initComponentList loads the list, and
     * dispatchCommand extends them only then.
     */
    private Class[] acceptedClasses;
    private int[] acceptedIndexes;
    /**
     * Elapsed-realtime stamps read from and written to storage; the array length drives the level
     * checkBoot returns. Null until initBootTimes loads them or checkBoot creates them.
     */
    private long[] bootTimes;
    private String bootPrefix;
    /**
     * A null key turns boot tracking off: checkBoot then returns 0 without touching bootTimes.
     */
    private String bootKey;
    /**
     * Lets the app version appear once, on the first log line where the package lookup succeeds.
     */
    private boolean versionLogged;
    /**
     * Counts start intents the per-intent component accepted; while it is zero, a rejected intent
     * also posts the service class to the session.
     */
    private int takenCount;

    /**
     * Gets the log tag for the services.
     * Derived class can overrides this method to provide a more meaningful
     * tag for your application.
     * @return The log tag for the services.
     */
    public String getLogTag() {
        // A null result makes initRuntime use TAG.
        return null;
    }

    /**
     * Runs before creating components list.
     * Derived class can overrides this method to do preparation for
     * creating the components list which is returned from {@link #createComponents()}.
     */
    public void onPrepare() {
    }

    /**
     * Takes the ownership of incoming request targets, and returns them in an ordered list.
     * A derived class must override this method to provide a list of request targets for receiving
     * intent events.
     * @return A list of request targets. The service takes the ownership of the objects
     * (the caller MUST not use the objects after this method returned) and processes them
     * in the order of the list.
     */
    public LinkedList createComponents() {
        return null;
    }

    /**
     * Sets the preferences and key under which the boot-times are stored, and loads them.
     * @param bootPrefix The preferences (path) to store these times.
     * @param bootKey The key for the boot-times.
     * @return true if the key is not empty, false otherwise.
     */
    public final boolean initBootTimes(String bootPrefix, String bootKey) {
        // Boot times are read through context, which initRuntime sets, so before the first start
        // command this reads them with a null context. An empty or null key returns false and
        // leaves the previous key and times in place.
        return setBootKey(bootPrefix, bootKey);
    }

    /**
     * Replaces the per-session component. Must be called from the main thread.
     * @param c The component to replace the current one.
     * @return The old component.
     */
    public final RequestTarget replaceSharedComponent(RequestTarget c) {
        // Before initRuntime has built the session this does nothing and returns null.
        return replaceSharedComponentImpl(c);
    }

    /**
     * Replaces the per-intent component. Must be called from the main thread.
     * @param c The component to replace the current one.
     * @return The old component.
     */
    public final RequestTarget replaceIntentComponent(RequestTarget c) {
        // Same thread rule and null-session behaviour as replaceSharedComponent; the replaced
        // component is returned without being reset.
        return replaceIntentComponentImpl(c);
    }

    /**
     * Sets the class of the component which handles the bootup command.
     * Must be called from the main thread.
     * @param clazz The class of the component, a subclass of {@link RequestTarget}.
     */
    public final void replaceBootupComponent(Class clazz) {
        // A null class, or one that is not a RequestTarget subclass, is ignored without error.
        replaceBootupComponentImpl(clazz);
    }

    /**
     * Gates the debug logging in onStartCommand, dispatchCommand and stopIfIdle, and whether
     * unloadComponent asks components if they are busy.
     */
    public boolean isDebug() {
        return FeatureFlags.ENABLED;
    }

    /**
     * Returns false, so every branch guarded by it is skipped; being static it cannot be
     * overridden.
     */
    public static final boolean isTraceEnabled() {
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // No binder is returned, so the service can only be started, not bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Records startTime before anything else reads it for tags or durations.
        initHandler();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Taken before initRuntime so the command's timestamp is its arrival time, not the time
        // after initialization.
        long now = SystemClock.elapsedRealtime();
        // Only the first call does work; later calls return at once.
        initRuntime();

        // A null intent, which START_STICKY restarts deliver, counts as dispatchable, as does any
        // intent with a non-empty action. An intent with a null or empty action is not dispatched;
        // it only causes the service class to be posted to the session.
        boolean was = (intent == null) || !TextUtils.isEmpty(intent.getAction());
        // Dying start commands are always logged, so the builder exists for them even with tracing
        // off.
        StringBuilder sb = (isTraceEnabled() || dying) ? new StringBuilder() : null;
        if (sb != null) {
            sb.append('[');
            sb.append(Integer.toHexString(getInstanceTag()));
            sb.append(".] ");
            if (!versionLogged && appendVersion(context, sb)) {
                versionLogged = true;
                sb.append(' ');
            }
            sb.append("onStartCommand");
            if (dying) {
                sb.append("(dying)");
            }
            sb.append(" flag:");
            sb.append(flags);
            sb.append(", id:");
            sb.append(startId);
        }

        Throwable e = null;
        // Once dying, this instance no longer dispatches: it stops this start id and, where
        // possible, starts the service again with the same intent.
        if (dying) {
            boolean stopped = false;
            try {
                // stopSelfResult returns false when a newer start id has arrived, which is logged
                // as "failed".
                stopped = stopSelfResult(startId);
            } catch (Throwable err) {
                e = err;
            }
            if ((sb != null) && !stopped) {
                sb.append(", failed");
            }

            if (was) {
                if (sb != null) {
                    sb.append("(resend");
                }
                ComponentName r = null;
                if (intent != null) {
                    try {
                        // The resent intent targets this service; a null intent cannot be resent
                        // and is logged as "ignore", and a null ComponentName as "fail".
                        r = context.startService(intent);
                    } catch (Throwable err) {
                        // An error from stopSelfResult is kept in preference to one from
                        // startService, so at most one Throwable is logged.
                        if (e == null) {
                            e = err;
                        }
                    }
                }
                if (sb != null) {
                    if (intent == null) {
                        sb.append(" ignore");
                    } else if (r == null) {
                        sb.append(" fail");
                    }
                    sb.append(')');
                }
            } else if (sb != null) {
                sb.append("(not resend)");
            }
        } else {
            if (isTraceEnabled() && (sb != null)) {
                sb.append(", allow:");
                sb.append(was);
            }

            boolean taken = false;
            if (was) {
                // The ApiCall fields carry the start data: resultCode holds the calling uid, flags
                // the calling pid, priority the start id, timestamp the arrival time and result
                // the intent itself.
                ApiCall c = new ApiCall((String)null);
                c.resultCode = Binder.getCallingUid();
                c.flags = Binder.getCallingPid();
                c.priority = startId;
                c.timestamp = now;
                c.result.set(intent);

                // Names the command "<tagBase>.<sequence>." only when getResultCode() is non-null.
                assignCommandTag(c);
                // The boot level is stored in retries; checkBoot may first record a new boot and
                // dispatch its notice before this intent is offered.
                c.retries = checkBoot(false, now);

                // Start intents go only to the per-intent component; a null one rejects them, and
                // the list is not consulted here.
                taken = dispatchToComponent(session.intentComponent, c);

                if (taken) {
                    takenCount += 1;
                } else if (isDebug() || isTraceEnabled()) {
                    if (sb == null) {
                        sb = new StringBuilder();
                        if (!versionLogged && appendVersion(context, sb)) {
                            versionLogged = true;
                            sb.append(' ');
                        }
                        sb.append("onStartCommand ");
                    } else {
                        sb.append(", ");
                    }
                    if (session.intentComponent == null) {
                        sb.append("no component for ");
                    } else {
                        sb.append(taken ? "take" : "reject");
                    }
                    sb.append(" intent from ");
                    sb.append(c.flags);
                    sb.append('/');
                    sb.append(c.resultCode);
                    sb.append("/bt");
                    sb.append(c.retries);
                    sb.append(':');
                    sb.append(intent);
                }
            }

            // Posting the service class happens for an intent without an action, or for a rejected
            // intent while no intent has yet been taken; the Throwable returned by postClass is
            // logged with the line.
            if (!was || ((!taken) && (takenCount == 0))) {
                e = session.postClass(getClass());
            }
        }

        if (sb != null) {
            Log.d(logTag, sb.toString(), e);
        }
        // Sticky restarts redeliver with a null intent, which the dispatch check above accepts.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Initializing here gives the session and components even if the task is removed before
        // any start command.
        initRuntime();
        super.onTaskRemoved(rootIntent);
        // With a null selection stopIfIdle resets every component without checking whether it is
        // busy and does not call stopSelf.
        stopIfIdle(null, rootIntent, getClass());
    }

    @Override
    public void onDestroy() {
        initRuntime();
        super.onDestroy();
        // Components are reset first, then the worker thread is told to stop running.
        stopIfIdle(null, null, getClass());
        if ((session != null) && (session.worker != null)) {
            session.worker.requestRunState(false);
        }
    }

    private void initHandler() {
        startTime = SystemClock.elapsedRealtime();

        // Queues an empty message 0 on a ReleaseHandler built for this service.
        handler = new ReleaseHandler(this);
        handler.sendEmptyMessage(0);
    }

    final void initRuntime() {
        // A non-null handler marks the first call; it is cleared at the end so later calls skip
        // all of this.
        if (handler != null) {
            context = getApplicationContext();

            String logTag = getLogTag();
            if (logTag == null) {
                this.logTag = TAG;
            }
            else {
                this.logTag = logTag;
            }

            Throwable e = null;
            if (e != null) {
                Log.w(this.logTag, "permission rule exception", e);
            }

            // The session and its worker must exist before initComponentList, because
            // loadComponent hands both to every component.
            session = new ThreadInfo();
            session.serviceClass = getClass();
            session.lock = new Object();
            session.worker = new WorkerThread(this, this.logTag);

            initComponentList();

            // Cleared last, so the whole setup runs at most once per instance.
            handler = null;
        }
    }

    /**
     * Returns false without changing any field when the key is null or empty.
     */
    private boolean setBootKey(String prefix, String key) {
        boolean isValid = false;
        if (!TextUtils.isEmpty(key)) {
            // loadBootTimes reads bootPrefix and bootKey from the fields, so both must be set
            // before it is called.
            bootPrefix = prefix;
            bootKey = key;
            bootTimes = loadBootTimes(context, isTraceEnabled());
            isValid = true;
        }
        return isValid;
    }

    private RequestTarget replaceSharedComponentImpl(RequestTarget c) {
        RequestTarget o = null;
        if (session != null) {
            // The check compares against the thread that owns the worker's handler looper; any
            // other thread gets a RuntimeException.
            if (session.worker.handlerLooper().getThread() != Thread.currentThread()) {
                throw new RuntimeException("replaceSharedServiceComponent can only be called from main thread.");
            }

            // The new component is loaded with context, tag and session; the old one is only
            // returned, not reset. Passing null clears the slot.
            o = session.sharedComponent;
            session.sharedComponent = c;
            loadComponent(c, session, session.worker);
        }
        return o;
    }

    private RequestTarget replaceIntentComponentImpl(RequestTarget c) {
        RequestTarget o = null;
        if (session != null) {
            if (session.worker.handlerLooper().getThread() != Thread.currentThread()) {
                throw new RuntimeException("replaceIntentServiceComponent can only be called from main thread.");
            }

            o = session.intentComponent;
            session.intentComponent = c;
            loadComponent(c, session, session.worker);
        }
        return o;
    }

    private void replaceBootupComponentImpl(Class clazz) {
        if ((session != null) && (clazz != null)
            && RequestTarget.class.isAssignableFrom(clazz)) {
            if (session.worker.handlerLooper().getThread() != Thread.currentThread()) {
                throw new RuntimeException("replaceBootupServiceComponent can only be called from main thread.");
            }

            // Only stored; dispatchCommand compares a retained command's targetClass with it to
            // recognize a boot-up notice.
            session.bootupClass = clazz;
        }
    }

    /**
     * Context is set before describe runs so describe can use it; a null or failing describe falls
     * back to the default tag. Errors from describe and onResult are logged and not rethrown, so
     * one faulty component does not stop the others from loading.
     */
    private void loadComponent(RequestTarget target, ThreadInfo session, ServiceThread links) {
        if (target != null) {
            target.context = context;
            try {
                target.logTag = target.describe();
            } catch (Throwable err) {
                logComponentError(target, "fail to init", err);
            }
            target.session = session;
            if (target.logTag == null) {
                target.logTag = "SrvReqCompnt";
            }
            try {
                target.onResult(session, links);
            } catch (Throwable err) {
                logComponentError(target, "fail to load", err);
            }
        }
    }

    /**
     * Returns whether the target accepted the command; a null target or one that throws counts as
     * a rejection.
     */
    private boolean dispatchToComponent(RequestTarget target, ApiCall command) {
        boolean success = false;
        if (target != null) {
            // A target without a boot time takes the first non-zero stored stamp; for bootTimes
            // {0, 5000} the loop stops at 5000, and if all are zero it stays 0.
            if ((target.bootTime == 0) && (bootTimes != null)) {
                for (int i = 0; (target.bootTime == 0) && (i < bootTimes.length); i++) {
                    target.bootTime = bootTimes[i];
                }
            }

            boolean tracked = false;
            Throwable e = null;
            try {
                success = target.handles(command);
            } catch (Throwable err) {
                e = err;
            }

            if (success) {
                // Active targets are told through elapsedFor(TRUE) that they took a command.
                tracked = target.isActive();
                if (tracked) {
                    target.elapsedFor(Boolean.TRUE);
                }

                if (isTraceEnabled()) {
                    int commandType = classifyCommand(command);
                    StringBuilder sb = new StringBuilder();
                    sb.append("command: [type");
                    sb.append(commandType);
                    sb.append(' ');
                    // Status is zeroed only while the command is appended and then restored, so
                    // the logged text is produced with status 0.
                    int oldStatus = command.status;
                    command.status = 0;
                    sb.append(command);
                    command.status = oldStatus;
                    sb.append("] accepted");
                    // The accepting component is named only when the command has no parent or its
                    // targetClass differs from the target's class.
                    if ((command.parent == null) ||
                            !sameClass(command.targetClass, target.getClass())) {
                        sb.append(" by ");
                        sb.append(ServiceRequest.getComponentLabel(target, new String[] {
                                context.getPackageName(),
                                ServiceRequest.class.getPackage().getName()
                        }));
                    }
                    Log.d(logTag, sb.toString());
                }
            } else if (e != null) {
                // Only exceptions are logged; a plain rejection is silent.
                logComponentError(target, "fail to run(" + bindingCount + ")", e);
            }
        }
        return success;
    }

    private int getInstanceTag() {
        // Yields a 12-bit tag from the low int of startTime XOR the identity hash. For startTime
        // 0x12345 and hash 0xABC, 0x345 ^ 0xABC = 0x9F9, so the tag is 0x9F9.
        return ((int)startTime ^ System.identityHashCode(this)) & 0xFFF;
    }

    /**
     * Appends "v<versionCode>" plus "-<versionName>" when a name exists. A null target or a failed
     * package lookup appends nothing and returns false.
     */
    private static boolean appendVersion(Context context, StringBuilder target) {
        PackageInfo info = null;
        if (target != null) {
            try {
                PackageManager packageManager = context.getPackageManager();
                if (packageManager != null) {
                    info = packageManager.getPackageInfo(context.getPackageName(), 0);
                }
            } catch (Throwable e) {
            }

            if (info != null) {
                target.append('v');
                target.append(info.versionCode);
                if (info.versionName != null) {
                    target.append('-');
                    target.append(info.versionName);
                }
            }
        }
        return (info != null);
    }

    private void assignTag(ApiCall c) {
        if (c != null) {
            // Produces "<hex instance tag>..", used when no session exists and for boot notices.
            c.name = Integer.toHexString(getInstanceTag()) + "..";
        }
    }

    /**
     * Commands without a result code keep their name. The tag base is fixed at first use per
     * session, and the sequence rises by one per command, so with base 0x9F9 the third command is
     * named "9f9.3.".
     */
    private void assignCommandTag(ApiCall c) {
        if ((c != null) && (c.getResultCode() != null)) {
            if (session != null) {
                if (session.tagBase == null) {
                    session.tagBase = getInstanceTag();
                }

                session.commandSeq += 1;
                if (session.commandSeq <= 0L) { // wrap-around guard
                    session.commandSeq = 1L;
                }

                c.name = Integer.toHexString(session.tagBase) + "." + Long.toHexString(session.commandSeq) + ".";
            } else {
                assignTag(c);
            }
        }
    }

    /**
     * Boot times are stored as one ':'-separated string; a read error yields null and is logged
     * only when traceable.
     */
    private long[] loadBootTimes(Context context, boolean traceable) {
        Throwable err = null;
        long[] times = null;
        try {
            times = (new ArrayStringCodec(context, ':')).readLongs(bootPrefix, bootKey);
        } catch (Throwable e) {
            err = e;
        }
        if (traceable) {
            StringBuilder sb = new StringBuilder();
            sb.append("default boot-times");
            if (times == null) {
                sb.append(" null");
            } else {
                sb.append(": [");
                for (long t : times) {
                    sb.append(' ');
                    sb.append(Long.toHexString(t));
                }
                sb.append(']');
            }
            Log.d(logTag, sb.toString(), err);
        }
        return times;
    }

    /**
     * Writes the current bootTimes under bootPrefix and bootKey; with tracing on it first reads
     * the stored values to log an add, remove or update.
     */
    private void saveBootTimes() {
        StringBuilder sb = isTraceEnabled() ? new StringBuilder() : null;
        if (sb != null) {
            long[] oldTimes = loadBootTimes(context, false);
            if (oldTimes == null) {
                if (bootKey != null) {
                    sb.append("add new boot-times:");
                    for (long timeNew : bootTimes) {
                        sb.append(' ');
                        sb.append(Long.toHexString(timeNew));
                    }
                }
            } else if (bootKey == null) {
                sb.append("remove boot-times:");
                for (long timeOld : oldTimes) {
                    sb.append(' ');
                    sb.append(Long.toHexString(timeOld));
                }
            } else {
                sb.append("update boot-times: [");
                for (long timeOld : oldTimes) {
                    sb.append(' ');
                    sb.append(Long.toHexString(timeOld));
                }
                sb.append("] -> [");
                for (long timeNew : bootTimes) {
                    sb.append(' ');
                    sb.append(Long.toHexString(timeNew));
                }
                sb.append(']');
            }
        }

        Throwable err = null;
        // The write must succeed for the stored times to follow bootTimes; a failure is caught so
        // checkBoot can continue.
        try {
            (new ArrayStringCodec(context, ':')).writeLongs(bootTimes, true, bootPrefix, bootKey);
        } catch (Throwable e) {
            err = e;
        }

        boolean fail = (err != null);
        // When a trace line was logged it already carries the error, so the separate warning is
        // suppressed.
        if ((sb != null) && (sb.length() > 0)) {
            Log.d(logTag, sb.toString(), err);
            fail = false;
        }

        if (fail) {
            Log.w(logTag, "fail to update boot-times", err);
        }
    }

    // Records the boot times and returns the boot level; a new record also notifies the boot.
    private int checkBoot(boolean byBoot, long now) {
        // The returned level is the number of stored stamps that are not later than now, with
        // extra steps where a stamp is appended; 0 when tracking is off.
        int ret = 0;
        if (bootKey != null) {
            StringBuilder sb = isTraceEnabled() ? new StringBuilder() : null;
            if (sb != null) {
                sb.append("boot-check");
            }

            boolean updated = true;
            // Starts as true: every case that does not clear updated replaces bootTimes with a
            // fresh record and sends the boot notice.
            if (bootTimes != null) {
                boolean create = false;
                int n = bootTimes.length;
                if (n > 1) {
                    if (!byBoot) {
                        updated = false;
                        // A stored stamp later than now means elapsed time went back, which the
                        // code treats as a new boot. For {1000, 1000} and now 500, ret is 0 and a
                        // fresh record is made.
                        while ((ret < n) && (bootTimes[ret] <= now)) {
                            ret++;
                        }
                        if (ret < n) {
                            updated = true;
                            if (sb != null) {
                                sb.append(" new-boot (earlier@");
                                sb.append(ret);
                                sb.append(") created");
                            }
                        } else if (n < gapDelays.length) {
                            // All stamps are in the past, so a new one is appended once the gap
                            // for the current length has passed. For {1000, 1000} and now 50000,
                            // 1000 + 45000 <= 50000, giving {1000, 1000, 50000} and level 3; below
                            // 46000 the level stays 2.
                            long bootTime = (bootTimes[n - 1] + gapDelays[n - 1]);
                            if (bootTime <= now) {
                                create = true;
                                if (sb != null) {
                                    sb.append(" gap");
                                    if (now > bootTime) {
                                        sb.append('+');
                                        sb.append(Long.toHexString(now - bootTime));
                                    }
                                    sb.append('@');
                                    sb.append(n);
                                    sb.append(" finally");
                                }
                                ret += 1;
                            }
                        }
                    } else if ((n > 2) && (now > bootTimes[n - 1])) {
                        updated = false;
                        if (sb != null) {
                            sb.append(" late boot complete");
                        }
                    } else if (sb != null) {
                        sb.append(" new-boot created");
                    }
                } else if (n > 0) {
                    long bootTime = bootTimes[0];
                    // A single stamp later than now is overwritten by a fresh record.
                    if (bootTime > now) {
                        if (sb != null) {
                            sb.append(" new-boot (earlier) override");
                        }
                    } else {
                        updated = false;
                        ret = 1;
                        if (byBoot) {
                            create = true;
                            if (sb != null) {
                                sb.append(" boot finally");
                            }
                        } else {
                            // For one stamp the wait is the sum of gapDelays[1] and gapDelays[0],
                            // 45000 ms. For {1000} and now 50000 the record becomes {1000, 1000}
                            // and then {1000, 1000, 50000}, while the level stays 1.
                            long boot = 0;
                            for (int i = n; i >= 0; i--) {
                                boot += gapDelays[Math.min(i, gapDelays.length - 1)];
                            }
                            if ((bootTime + boot) <= now) {
                                n = 2;
                                bootTimes = new long[n];
                                bootTimes[0] = bootTime;
                                bootTimes[1] = bootTime;
                                create = true;
                                if (sb != null) {
                                    sb.append(" boot timeout");
                                }
                            }
                        }
                    }
                } else {
                    // A stored but empty array is replaced by a fresh record.
                    if (sb != null) {
                        sb.append(" lost created");
                    }
                }

                // Appending keeps all earlier stamps and adds now at index n before saving.
                if (create) {
                    long[] newBootTimes = new long[n + 1];
                    System.arraycopy(bootTimes, 0, newBootTimes, 0, n);
                    newBootTimes[n] = now;
                    bootTimes = newBootTimes;
                    saveBootTimes();
                    if (sb != null) {
                        sb.append('[');
                        sb.append(Long.toHexString(now));
                        sb.append('@');
                        sb.append(n);
                        sb.append(']');
                    }
                }
            } else {
                if (sb != null) {
                    sb.append(" 1st created");
                }
            }
            if (updated) {
                // A fresh record has one stamp, or two with index 0 left at zero when triggered by
                // boot, so the level is 0 or 1.
                bootTimes = new long[byBoot ? 2 : 1];
                ret = bootTimes.length - 1;
                bootTimes[ret] = now;
                saveBootTimes();
                // The notice is a retained command with status 3, dispatched as type 3 so the
                // shared component and every list component receive it.
                ApiCallRetained c = new ApiCallRetained((String)null);
                assignTag(c);
                c.targetClass = getClass();
                c.status = 3;
                dispatchCommand(now, c, 3, null);
                if (sb != null) {
                    sb.append('[');
                    sb.append(Long.toHexString(now));
                    if (byBoot) {
                        sb.append("@bt");
                    }
                    sb.append("] and notify boot");
                }
            } else if (sb != null) {
                sb.append(' ');
                sb.append(Long.toHexString(now));
                sb.append("@level");
                sb.append(ret);
            }
            if (sb != null) {
                Log.d(logTag, sb.toString());
            }
        }
        return ret;
    }

    private boolean sameClass(Class a, Class b) {
        // True when both classes are null or both are the same Class object.
        return (a != null) && (b != null) ? (a == b) : (a == null) && (b == null);
    }

    /**
     * With no parent: status 4 gives 4; an empty command gives 2 for an ApiCall subclass and 0 for
     * a plain ApiCall; one with a result or extras gives 1; and any non-zero type becomes 3 when
     * retained is set. With a parent, the status is the type when targetClass is set, otherwise 0.
     */
    int classifyCommand(ApiCall c) {
        int command = 0;
        if (c != null) {
            if (c.parent == null) {
                if (c.status == 4) {
                    command = 4;
                } else if ((c.result.get() == null) && (c.extras == null)) {
                    if (!sameClass(c.getClass(), ApiCall.class)) {
                        command = 2;
                    }
                } else {
                    command = 1;
                }

                if ((command != 0) && c.retained) {
                    command = 3;
                }
            } else if (c.targetClass != null) {
                command = c.status;
            }
        }
        return command;
    }

    /**
     * Drains the returned list into a new one and drops null entries. If createComponents throws
     * or returns null, components stays null and only the per-intent and shared components count.
     */
    private void initComponentList() {
        LinkedList l = null;
        try {
            // onPrepare runs inside the same try as createComponents, so a throw from it also
            // skips creation.
            onPrepare();
            l = createComponents();
        } catch (Throwable e) {
            Log.e(logTag, "fail to create components", e);
        }
        if (l != null) {
            components = new LinkedList();
            while (l.size() > 0) {
                RequestTarget t = (RequestTarget)l.removeFirst();
                if (t != null) {
                    components.add(t);
                }
            }
            if (components.size() > 0) {
                // Empty cache arrays are active only while components load, so any dispatchCommand
                // call made during loading can record accepting indexes; the cache is dropped once
                // loading ends.
                acceptedClasses = new Class[0];
                acceptedIndexes = new int[0];
                for (Object t : components) {
                    loadComponent((RequestTarget)t, session, session.worker);
                }
                acceptedClasses = null;
                acceptedIndexes = null;
            }
        }
    }

    /**
     * A commandType of -1 is derived with classifyCommand; first is a preferred component tried
     * before the others and skipped during the list scan.
     */
    void dispatchCommand(long now, Object intent, int commandType, RequestTarget first) {
        StringBuilder sb = isDebug() ? (new StringBuilder()) : null;
        if (sb != null) {
            sb.append("Unacceptable command: ");
        }

        boolean success = false;
        if (intent != null) {
            if (intent instanceof ApiCall) {
                ApiCall c = (ApiCall)intent;
                boolean retained = false;
                if (commandType == -1) {
                    commandType = classifyCommand(c);
                }

                // Retained commands of type 1 and 2 are bootup notifications.
                switch (commandType) {
                case 1:
                case 2:
                    // Only ApiCallRetained instances of type 1 or 2 take the boot-up path.
                    retained = (intent instanceof ApiCallRetained);
                    break;
                }
                if (retained) {
                    boolean bt = false;
                    if ((session != null) && (c.targetClass != null)) {
                        // A boot-up notice counts when its targetClass is the boot-up class or the
                        // per-intent component's class; it then runs checkBoot(true) and
                        // suppresses the log, yet success stays false, so the service class is
                        // still posted below.
                        if (session.bootupClass == c.targetClass) {
                            bt = true;
                        } else if ((session.intentComponent != null)
                            && (session.intentComponent.getClass() == c.targetClass)) {
                            bt = true;
                        }
                    }

                    if (bt) {
                        checkBoot(true, now);
                        sb = null;
                    } else if (sb != null) {
                        sb.append("bootup");
                    }
                } else {
                    // 1 and 2: the first accepting component; 3: all components;
                    // 4, 5 and 6: the given component only.
                    Boolean notify = true;
                    switch (commandType) {
                    case 1:
                    case 2: {
                        // For types 1 and 2 the shared component is tried after first and before
                        // the list, and the command is tagged before the shared attempt.
                        success = ((first != null) ? dispatchToComponent(first, c) : false);
                        if (!success && (session != null)) {
                            assignCommandTag(c);
                            success = dispatchToComponent(session.sharedComponent, c);
                        }
                        if (!success && (components != null)) {
                            int compCount = components.size();
                            boolean known = false;
                            int compi = 0;
                            int limit;

                            // A cached index is tried first, then the scan runs to the end and
                            // wraps from 0 up to that index. With four components and cached index
                            // 2 the order is 2, 3, 0, 1; without a cache entry it is 0 to 3.
                            int k = ServiceRequest.indexOfClass(c.getClass(), acceptedClasses);
                            if (k >= 0) {
                                limit = acceptedIndexes[k];
                                // A cached index outside the list makes the first loop do nothing,
                                // so the wrapped scan covers the whole list.
                                if ((limit >= 0) && (limit < compCount)) {
                                    success = dispatchToComponent((RequestTarget)components.get(limit), c);
                                    known = success;
                                }
                                compi = limit + 1;

                                while (!success && (compi < compCount)) {
                                    RequestTarget target = (RequestTarget)components.get(compi);
                                    success = ((target != first)
                                            ? dispatchToComponent(target, c) : success);
                                    compi += 1;
                                }
                            } else {
                                limit = compCount;
                            }

                            if (!success) {
                                compi = 0;
                            }
                            while (!success && (compi < limit)) {
                                RequestTarget target = (RequestTarget)components.get(compi);
                                success = ((target != first)
                                        ? dispatchToComponent(target, c) : success);
                                compi += 1;
                            }

                            // A command not accepted through the cache is reported to the worker
                            // chain with its class and accepter, or null when none accepted;
                            // errors from that call are ignored.
                            if (!known) {
                                RequestTarget target = !success ? null
                                    : (RequestTarget)components.get(compi - 1);
                                try {
                                    session.worker.dispatchToChain(new ClassRequest(c.getClass(), target));
                                } catch (Throwable error) {
                                }
                                if (success && (acceptedClasses != null)) {
                                    Class[] newClasses = new Class[acceptedClasses.length + 1];
                                    int[] newIndexes = new int[acceptedClasses.length + 1];
                                    System.arraycopy(acceptedClasses, 0, newClasses, 0,
                                        acceptedClasses.length);
                                    System.arraycopy(acceptedIndexes, 0, newIndexes, 0,
                                        acceptedClasses.length);
                                    newClasses[acceptedClasses.length] = c.getClass();
                                    // The loops advance compi after each try, so compi - 1 is the
                                    // index of the accepting component.
                                    newIndexes[acceptedClasses.length] =
                                        success ? (compi - 1) : -1;
                                    acceptedClasses = newClasses;
                                    acceptedIndexes = newIndexes;
                                }
                            }
                        }
                        break;
                    }
                    case 3: {
                        success = false;
                        if (session != null) {
                            assignCommandTag(c);
                            // The |= lets every component see the command even after one accepts
                            // it.
                            success |= dispatchToComponent(session.sharedComponent, c);
                        }
                        if (components != null) {
                            for (int i = 0, n = components.size(); i < n; i++) {
                                success |= dispatchToComponent(
                                    (RequestTarget)components.get(i), c);
                            }
                        }
                        notify = false;
                        break;
                    }
                    case 4: {
                        success = ((first != null) ? dispatchToComponent(first, c) : false);
                        notify = false;
                        break;
                    }
                    case 5: {
                        // Copies this command's result into its parent before the given component
                        // sees it; notify stays null so no chain notice is sent but the log is
                        // kept.
                        c.parent.result.set(c.result.get());
                        success = dispatchToComponent(first, c);
                        notify = null;
                        break;
                    }
                    case 6: {
                        success = dispatchToComponent(first, c);
                        notify = false;
                        break;
                    }
                    }

                    // no one processed the command
                    if (!success) {
                        // Only types 1, 2 and unrecognized types, with notify true, reach this:
                        // the command becomes its own parent with status 6 and is sent to the
                        // worker chain.
                        if ((session != null) && (session.worker != null)
                                && (notify != null) && notify) {
                            c.parent = c;
                            if (c != null) {
                                c.status = 6;
                                session.worker.dispatchToChain(new ProviderStateHolder(c, null, now, false));
                            }
                        }
                        if (sb != null) {
                            // Types 3, 4 and 6 drop the log line; the rest are logged with the
                            // command text.
                            if ((notify != null) && !notify) {
                                sb = null;
                            } else {
                                sb.append("[type");
                                sb.append(commandType);
                                sb.append(' ');

                                switch (commandType) {
                                case 5:
                                case 6:
                                    c.status = 0;
                                    sb.append(c);
                                    c.status = commandType;
                                    sb.append("] not processed");
                                    break;
                                default:
                                    sb.append(c);
                                    sb.append("] not acceptable by ");
                                    // The count includes the list plus the shared component when
                                    // it exists.
                                    int count = (components != null) ? components.size() : 0;
                                    if ((session != null) && (session.sharedComponent != null)) {
                                        count += 1;
                                    }
                                    sb.append(count);
                                    sb.append(" components");
                                    break;
                                }
                            }
                        }
                    }
                }
            } else if (sb != null) {
                sb.append("data-type");
            }
        } else if (sb != null) {
            sb.append("parameter");
        }

        // Any failure, including a null or non-ApiCall input, posts the service class to the
        // session.
        if (!success) {
            if (sb != null) {
                Log.d(logTag, sb.toString(), null);
            }

            if (session != null) {
                session.postClass(getClass());
            }
        }
    }

    /**
     * Returns true for idle; a null component or a failing canRetry counts as idle. canRetry is
     * told whether no bindings remain.
     */
    private boolean unloadDetection(RequestTarget c) {
        boolean idle = true;
        if (c != null) {
            try {
                idle = c.canRetry(bindingCount <= 0);
            } catch (Throwable err) {
                logComponentError(c, "fail to unload detection(" + bindingCount + ")", err);
            }

            boolean tracked = c.isActive();
            // Active components get elapsedFor(TRUE) when busy and FALSE when idle.
            if (tracked) {
                c.elapsedFor(!idle ? Boolean.TRUE : Boolean.FALSE);
            }
        }
        return idle;
    }

    /**
     * Busy is asked only in debug mode; otherwise this returns false. Every non-null component is
     * reset and given elapsedFor(FALSE), busy or not.
     */
    private boolean unloadComponent(RequestTarget component) {
        boolean busy = false;
        if (component != null) {
            if (isDebug()) {
                boolean idle = false;
                try {
                    idle = component.canRetry(true);
                } catch (Throwable e) {
                }
                busy = !idle;
            }

            try {
                component.onReset();
            } catch (Throwable err) {
                logComponentError(component, "fail to unload(" + bindingCount + ")", err);
            }

            component.elapsedFor(Boolean.FALSE);
        }
        return busy;
    }

    /**
     * Uses the component label for a RequestTarget, else the given class label when end is empty,
     * else end itself.
     */
    private String describeTarget(Object c, Class start, String end, String[] filters) {
        String label = null;
        if ((c != null) && (c instanceof RequestTarget)) {
            label = ServiceRequest.getComponentLabel((RequestTarget)c, filters);
        } else if (TextUtils.isEmpty(end)) {
            if (start != null) {
                label = ServiceRequest.getClassLabel(start.getCanonicalName(), filters);
            } else if (c != null) {
                label = c.toString();
            } else {
                label = null;
            }
        } else {
            label = end;
        }
        return label;
    }

    /**
     * A null selection resets all components without checking them and never stops the service. A
     * non-null selection first looks for a busy component and, if none is found, resets
     * everything, stops the service and records the first busy component into the selection.
     */
    void stopIfIdle(AtomicReference selection, Intent intent, Object detector) {
        boolean idle = true;
        RequestTarget busyComponent = null;
        String busyLabel = null;
        final Class detectorClass = (detector != null) ? ((detector instanceof Class)
            ? ((Class)detector) : detector.getClass()) : null;
        final boolean isTraceable = isTraceEnabled();

        long totalRun = 0;
        long totalRunTime = 0;
        int running = 0;
        int ti = 0;
        int compi = 0;

        if ((components != null) || (session != null)) {
            int compCount = (components != null) ? components.size() : 0;
            if (selection != null) {
                RequestTarget component;
                // When not tracing, a busy shared component marks the service busy and skips the
                // list scan.
                if (!isTraceable && (session != null) && (session.sharedComponent != null)
                        && !unloadDetection(session.sharedComponent)) {
                    ti = 1;
                    compi = compCount;
                    component = null;
                } else {
                    component = null;
                }
                while (compi < compCount) {
                    // A component already placed in the selection counts as busy and ends the
                    // scan.
                    component = (RequestTarget)selection.get();
                    if (component != null) {
                        ti += 1;

                        StringBuilder sb = null;
                        if (sb != null) {
                            sb.append(' ');
                            try {
                                sb.append(component.describe());
                            } catch (Throwable err) {
                            }
                            ServiceRequest.reportRunTime(component, sb);
                            sb.append(" interrupt");
                        }
                    }

                    if (component == null) {
                        component = (RequestTarget)components.get(compi);
                        long runTime = 0;
                        // Idle components add their run time to the totals; the first busy one
                        // ends the scan through the check below.
                        if (unloadDetection(component)) {
                            runTime = component.elapsedFor(null);
                            component = null;
                        }
                        else if (component != null) {
                            StringBuilder sb = null;
                            if (sb != null) {
                                sb.append(' ');
                                try {
                                    sb.append(component.describe());
                                } catch (Throwable err) {
                                }
                            }
                            runTime = ServiceRequest.reportRunTime(component, null);
                            ti += 1;
                        }
                        if (runTime > 0) {
                            totalRun += 1;
                            totalRunTime += runTime;
                        }
                        compi = compi + 1;
                    }

                    // The first busy component is kept as the label when its class matches the
                    // detector's, otherwise as the busy component for the log.
                    if ((component != null) && (ti <= 1)) {
                        if (sameClass(component.getClass(), detectorClass)) {
                            busyLabel = component.describe();
                        } else if (busyComponent == null) {
                            busyComponent = component;
                        }
                        compi = compCount;
                    }
                }

                // With the list idle, the per-intent component is checked before the shared one,
                // and the first busy one stops the check; it is recorded for logging only when
                // tracing.
                if (ti <= 0) if (session != null) {
                    RequestTarget pending[] = new RequestTarget[] { session.intentComponent, session.sharedComponent };
                    for (RequestTarget post : pending) if (ti <= 0) {
                        if (!unloadDetection(post)) {
                            StringBuilder sb = null;
                            if (sb != null) {
                                sb.append(' ');
                                try {
                                    sb.append(post.describe());
                                } catch (Throwable err) {
                                }
                            }

                            ti += 1;
                            if (isTraceable) {
                                if (sameClass(post.getClass(), detectorClass)) {
                                    busyLabel = post.describe();
                                } else if (busyComponent == null) {
                                    busyComponent = post;
                                }
                            }
                        }
                    }
                }

                if (ti > 0) {
                    idle = false;
                }
            }

            // Reset order is the list, then the per-intent component, then the shared one;
            // compareAndSet keeps the first busy component found.
            if ((selection == null) || idle) {
                for (compi = 0; compi < compCount; compi++) {
                    RequestTarget component = (RequestTarget)components.get(compi);
                    if (unloadComponent(component)) {
                        running += 1;
                        if (selection != null) {
                            selection.compareAndSet(null, component);
                        }
                    }
                    // Run times are summed here only for a forced reset, since the detection phase
                    // already summed them otherwise.
                    if (selection == null) if (component != null) {
                        long runTime = component.elapsedFor(null);
                        if (runTime > 0) {
                            totalRun += 1;
                            totalRunTime += runTime;
                        }
                    }
                }

                if (session != null) {
                    if (unloadComponent(session.intentComponent)) {
                        running += 1;
                        if (selection != null) {
                            selection.compareAndSet(null, session.intentComponent);
                        }
                    }
                    if (unloadComponent(session.sharedComponent)) {
                        running += 1;
                        if (selection != null) {
                            selection.compareAndSet(null, session.sharedComponent);
                        }
                    }
                }
            }
        } else {
            idle = true;
        }

        if (idle) {
            StringBuilder sb = null;
            if (isDebug() || isTraceable) {
                sb = new StringBuilder();
                sb.append('[');
                sb.append(Integer.toHexString(getInstanceTag()));
                sb.append(".] Stop");
                if (selection == null) {
                    sb.append("(f");
                    if (dying) {
                        sb.append("-done");
                    }
                    if (intent != null) {
                        sb.append(' ');
                        sb.append(intent.getAction());
                    }
                    sb.append(')');
                } else if (dying) {
                    sb.append("(done)");
                }
                if (running > 0) {
                    sb.append(" when ");
                    sb.append(running);
                    sb.append(" running");
                }
                if (bindingCount > 0) {
                    sb.append(" and ");
                    sb.append(bindingCount);
                    sb.append(" binding");
                }
                if (totalRunTime > 0) {
                    sb.append(", run (");
                    sb.append(totalRunTime);
                    sb.append(" ms)");
                }
            }

            // Only a selection-driven stop marks the service dying, stops it and halts the worker
            // thread.
            if (selection != null) {
                dying = true;
                stopSelf();
                session.worker.requestRunState(false);
            }

            long now = SystemClock.elapsedRealtime();
            if ((sb != null) && isDebug()) {
                sb.append(", in ").append(now - startTime).append("ms");
                Log.d(logTag, sb.toString(), null);
            }

            // Stopping also rechecks boot times, which may append a stamp or send a boot notice.
            checkBoot(false, now);
        } else if (isTraceable) {
            StringBuilder sb = new StringBuilder();
            sb.append('[');
            sb.append(Integer.toHexString(getInstanceTag()));
            sb.append(".] ");
            sb.append(SystemClock.elapsedRealtime() - startTime);
            sb.append(" ms: ");
            if (dying) {
                sb.append("Almost stop");
            } else {
                sb.append("Keep running");
            }
            if (bindingCount > 0) {
                sb.append(": ");
                sb.append(bindingCount);
                sb.append(" binding");
            }

            String[] filters = isTraceable
                ? (new String[] {
                    context.getPackageName(),
                    ServiceRequest.class.getPackage().getName()
                } ) : null;

            if (busyComponent != null) {
                sb.append(", ");
                sb.append(ServiceRequest.getComponentLabel(busyComponent, filters));
                sb.append(" busying");
                ServiceRequest.reportRunTime(busyComponent, sb);
            }
            if (detector != null) {
                sb.append(" [detector ");
                sb.append(describeTarget(detector, detectorClass, busyLabel, filters));
                sb.append(']');
            }

            Log.d(logTag, sb.toString());
        }
    }

    /**
     * Uses its own fixed tag rather than the service's logTag, so it works from a static context;
     * a failing describe leaves the message without a name prefix.
     */
    private static void logComponentError(RequestTarget component, String msg, Throwable err) {
        String name = null;
        if (component != null) {
            // an empty name counts as none
            try {
                name = component.describe();
            } catch (Throwable e) {
            }
            if ((name != null) && (name.length() <= 0)) {
                name = null;
            }
        }
        StringBuilder sb = new StringBuilder();
        if (name != null) {
            sb.append('[');
            sb.append(name);
            sb.append("] ");
        }
        sb.append("component ");
        sb.append(msg);
        Log.w("SvcpRuntime", sb.toString(), err);
    }
}
