/*
 * Tracks telephony service state and call state, both globally and per subscription id, and
 * publishes them through the ServiceStateStatus and ModemStatus monitors. A ListenRequest, or a
 * reload while a monitor's validity is unknown, submits one EnableEvent carrying the listen mask.
 * Building that mask also resolves the PreciseCallState getters, its constants and the phone key
 * names by reflection. The resulting MessageEvents are routed by their what code to
 * handleServiceState or handleCallState, and EcmChangedRequest extras update the per-id ECM flag
 * in ModemStatus. Each handler writes into the monitor from findMonitor, calls updateMonitor only
 * when something changed, and appends to info.logBuffer; postProcess stores the elapsed time in
 * info.elapsedMs.
 */
package com.htc.telecomm.pco2;

import android.telephony.ServiceState;
import android.text.TextUtils;

import com.htc.apputil2.ApiCall;
import com.htc.apputil2.ReflectionUtil;
import com.htc.apputil2.ServiceLink;
import com.htc.apputil2.cmd.RequestInfo;
import com.htc.apputil2.cmd.ServiceBase;
import com.htc.telecomm.parcel.EcmChangedRequest;
import com.htc.telecomm.parcel.ListenRequest;
import com.htc.telecomm.phonestate.EnableEvent;
import com.htc.telecomm.phonestate.MessageEvent;
import com.htc.telecomm.status.ModemStatus;
import com.htc.telecomm.status.ServiceStateStatus;

public class PhoneStateHandler extends ServiceBase {

    @Override
    public String describe() {
        return "TcScPhnSt";
    }

    /**
     * These are the request types this handler takes directly. The STATE_CLASSES monitors are also
     * dispatched in postProcess, where a monitor instance triggers a reload check.
     */
    private static Class[] LISTENER_CLASSES = {
            MessageEvent.class,
            ListenRequest.class,
            EcmChangedRequest.class
    };
    private static Class[] STATE_CLASSES = {
            ServiceStateStatus.class,
            ModemStatus.class
    };

    /**
     * Set once the EnableEvent has been submitted. While it is true, enqueue does nothing, so the
     * listen mask is sent at most once per handler instance.
     */
    private boolean listenerRegistered;
    /**
     * Event bit read from PhoneStateListener. It is null until enqueue first runs, and
     * applyMonitor and handleEcmState use it as a gate.
     */
    private Integer listenPreciseCallState;

    /**
     * Reflected PreciseCallState class, getters and constants. Each stays null when its lookup
     * fails, and classifyCallState skips any constant that is null.
     */
    private Class preciseCallStateClass;
    private Object ringingCallStateMethod;
    private Object foregroundCallStateMethod;
    private Object backgroundCallStateMethod;
    private Integer notValidState;
    private Integer idleState;
    private Integer disconnectedState;

    @Override public Class[] getOptionalClasses(boolean isDependency) {
        return isDependency ? null : LISTENER_CLASSES;
    }

    @Override public Class[] getMonitorClasses() {
        return STATE_CLASSES;
    }

    @Override public ServiceLink createScheduler() {
        TelecommClient owner = (TelecommClient) getOwner();
        return owner != null ? owner.getAlternateDispatcher() : null;
    }

    /**
     * Every request is accepted; the choice of what to do is made by type in postProcess.
     */
    @Override public boolean handleRequest(ApiCall request, RequestInfo info) {
        return true;
    }

    /**
     * Dispatches on the concrete request type, and an unmatched type records 0 ms. Always returns
     * false.
     */
    @Override public boolean postProcess(ApiCall request, RequestInfo info) {
        long ms = 0;
        if (request instanceof ListenRequest) {
            ms = enqueue(request, info);
        } else if (request instanceof MessageEvent) {
            ms = applyMonitor(request, info);
        } else if (request instanceof EcmChangedRequest) {
            ms = handleEcmState(request, info);
        } else if (request instanceof ServiceStateStatus) {
            ms = reloadServiceState(request, info);
        } else if (request instanceof ModemStatus) {
            ms = reloadCallState(request, info);
        }
        info.elapsedMs = ms;
        return false;
    }

    /**
     * Returns initialValue OR'd with the static int field, so with initialValue 0 the result is
     * the field's own value. A missing field, a failed read or a non-Integer value throws inside
     * the try and leaves initialValue unchanged.
     */
    private int readIntField(int initialValue, Class clazz, String fieldName) {
        int ret = initialValue;
        Integer intVal = null;
        try {
            intVal = (Integer) ReflectionUtil.getStaticFieldValue(clazz, fieldName, (Object) null);
        } catch (Throwable tr) { // ErrorIgnored
        }
        if (intVal != null) {
            ret = ret | intVal;
        }
        return ret;
    }

    private long enqueue(ApiCall request, RequestInfo info) {
        long startMs = getElapsed();
        if (!listenerRegistered) {
            ReflectionUtil reflection = new ReflectionUtil(null, null);
            Class listenerClass = reflection.loadClass("android.telephony.PhoneStateListener");
            // precise call state events plus the service state event (1)
            int listenEvents = initPreciseCallState(reflection, listenerClass) | 1;
            // The mask travels in the EnableEvent's subId field. listenerRegistered is set only
            // after submit returns, so an exception from submit leaves it false and the next call
            // tries again.
            EnableEvent result = new EnableEvent(request.getName());
            result.subId = listenEvents;
            submit(result);
            listenerRegistered = true;
        }
        // A start reading of 0 from getElapsed yields 0 instead of a duration; every timed method
        // in this class uses the same pattern.
        return startMs != 0 ? getElapsed() - startMs : 0;
    }

    private long applyMonitor(ApiCall request, RequestInfo info) {
        long startMs = getElapsed();
        MessageEvent message = (MessageEvent) request;
        // Code 1 is the service-state bit that enqueue adds to the mask. Any other code is
        // compared with the precise call state bit, and unmatched codes are ignored.
        switch (message.what) {
        case 1: // service state
            handleServiceState(request, info);
            break;
        default:
            if (listenPreciseCallState != null && message.what == listenPreciseCallState) {
                handleCallState(request, info);
            }
            break;
        }
        return startMs == 0 ? 0 : getElapsed() - startMs;
    }

    /**
     * Linear search using sameNumber. Returns the first matching index, or null when the array is
     * null or holds no match; for example, value 5 in {3, 5, 5} gives 1.
     */
    private static Integer indexOfLong(Long value, Long[] values) {
        if (values != null) {
            int idx = 0;
            for (; idx < values.length; ++idx) {
                if (sameNumber(values[idx], value)) {
                    break;
                }
            }
            if (idx < values.length) {
                return idx;
            }
        }
        return null;
    }

    private long handleServiceState(ApiCall request, RequestInfo info) {
        long startMs = getElapsed();
        // serviceState and timestamp2 hold the state received without a subId. timestamps,
        // serviceStates and durations are parallel arrays with the same indexing, and timestamps
        // is matched against the ids in message.subIds.
        final ServiceStateStatus state = (ServiceStateStatus) findMonitor(ServiceStateStatus.class);
        MessageEvent message = (MessageEvent) request;
        ServiceState newState = (ServiceState) message.obj;
        // newly means the monitor must be republished. dirty also means a previously known state
        // changed or disappeared, which sets info.enabled; a first value for a slot sets newly but
        // not dirty.
        boolean newly = false;
        boolean dirty = false;
        // An event without a subId updates serviceState. timestamp2 is stamped only on a real
        // change, not on the first value.
        if (message.subId == null) {
            if (state.serviceState == null) {
                newly = true;
                state.serviceState = newState;
            } else if (!state.serviceState.equals(newState)) {
                newly = true;
                dirty = true;
                state.serviceState = newState;
                state.timestamp2 = request.timestamp;
            }
        }
        // mute stays true unless the stored id list equals message.subIds element by element. True
        // means the arrays below are new in this call or absent; false means the earlier arrays
        // are kept and are copied before a write.
        boolean mute = true;
        if (message.subIds != null) {
            if (state.timestamps != null && state.timestamps.length == message.subIds.length) {
                mute = false;
                int idx = 0;
                // The loop stops at the first position whose ids differ, which leaves mute true.
                for (; !mute && idx < message.subIds.length; ++idx) {
                    mute = !sameNumber(state.timestamps[idx], message.subIds[idx]);
                }
            }
            // Rebuilds the arrays for a changed id list. States and durations of ids still present
            // move to their new positions, and a dropped id that had a state marks the update
            // dirty. Example: stored ids {1, 2} and incoming {2, 3} put id 2's old state into new
            // slot 0, leave slot 1 null, and count id 1 as dropped.
            if (mute) {
                ServiceState[] newStates = new ServiceState[message.subIds.length];
                long[] timeStamps = new long[message.subIds.length];
                for (int idx = 0; state.timestamps != null && idx < state.timestamps.length; ++idx) {
                    Integer index = indexOfLong(state.timestamps[idx], message.subIds);
                    if (index != null) {
                        newStates[index] = state.serviceStates[idx];
                        timeStamps[index] = state.durations[idx];
                    } else if (state.serviceStates[idx] != null) {
                        newly = true;
                        dirty = true;
                    }
                }
                state.timestamps = message.subIds;
                state.serviceStates = newStates;
                state.durations = timeStamps;
            }
        } else if (state.timestamps != null) {
            for (int idx = 0; idx < state.timestamps.length; ++idx) {
                if (state.serviceStates[idx] != null) {
                    newly = true;
                    dirty = true;
                }
            }
            state.timestamps = null;
            state.serviceStates = null;
            state.durations = null;
            mute = true;
        }
        // A per-id event updates only a slot whose id is in the current list; an unknown id is
        // ignored. A first value sets the state without a duration, while a change also records
        // request.timestamp in durations.
        if (message.subId != null) {
            Integer index = indexOfLong(message.subId, state.timestamps);
            if (index != null) {
                if (state.serviceStates[index] == null) {
                    newly = true;
                    state.serviceStates[index] = newState;
                } else if (!state.serviceStates[index].equals(newState)) {
                    newly = true;
                    dirty = true;
                    // Arrays kept from an earlier call (mute false) are copied before the write;
                    // arrays rebuilt earlier in this call are written directly.
                    if (!mute) {
                        // copy before writing, the arrays may still be shared with older snapshots
                        ServiceState[] newStates = new ServiceState[state.timestamps.length];
                        long[] timeStamps = new long[state.timestamps.length];
                        System.arraycopy(state.serviceStates, 0, newStates, 0, newStates.length);
                        System.arraycopy(state.durations, 0, timeStamps, 0, timeStamps.length);
                        state.serviceStates = newStates;
                        state.durations = timeStamps;
                    }
                    state.serviceStates[index] = newState;
                    state.durations[index] = request.timestamp;
                }
            }
        }
        // The monitor is republished when anything changed; otherwise the event is only logged as
        // a notify.
        if (newly) {
            updateMonitor(ServiceStateStatus.class, true, request);
            info.logBuffer.append(" service state");
            if (dirty) {
                info.logBuffer.append(" changed");
                info.enabled = true;
            }
        } else {
            info.logBuffer.append(" service state notify");
        }
        return startMs == 0 ? 0 : getElapsed() - startMs;
    }

    private long reloadServiceState(ApiCall request, RequestInfo info) {
        long startMs = getElapsed();
        ServiceStateStatus state = (ServiceStateStatus) findMonitor(ServiceStateStatus.class);
        // Only an unknown validity (null) triggers a reload, and TRUE or FALSE leaves the monitor
        // as it is. enqueue acts only until listenerRegistered is set, so later reloads only log.
        Boolean cached = state.isValid();
        if (cached == null) {
            info.logBuffer.append(" reload ");
            enqueue(request, info);
        }
        return startMs == 0 ? 0 : getElapsed() - startMs;
    }

    /**
     * Stores the precise call state bit, or 0 when it is absent, so listenPreciseCallState is
     * non-null after the first call. The PreciseCallState getters, its constants and the phone
     * keys are resolved only when that class loads; otherwise they stay null.
     */
    private int initPreciseCallState(ReflectionUtil reflection, Class listenerClass) {
        int preciseCallState = readIntField(0, listenerClass, "LISTEN_PRECISE_CALL_STATE");
        listenPreciseCallState = preciseCallState;
        preciseCallStateClass = reflection.loadClass("android.telephony.PreciseCallState");
        if (preciseCallStateClass != null) {
            ringingCallStateMethod = ReflectionUtil.getStaticExecutable(preciseCallStateClass, "getRingingCallState", new Class[0]);
            foregroundCallStateMethod = ReflectionUtil.getStaticExecutable(preciseCallStateClass, "getForegroundCallState", new Class[0]);
            backgroundCallStateMethod = ReflectionUtil.getStaticExecutable(preciseCallStateClass, "getBackgroundCallState", new Class[0]);
            try {
                notValidState = (Integer) ReflectionUtil.getStaticFieldValue(preciseCallStateClass, "PRECISE_CALL_STATE_NOT_VALID", (Object) null);
            } catch (Throwable tr) {
                // ErrorIgnored
            }
            try {
                idleState = (Integer) ReflectionUtil.getStaticFieldValue(preciseCallStateClass, "PRECISE_CALL_STATE_IDLE", (Object) null);
            } catch (Throwable tr) {
                // ErrorIgnored
            }
            try {
                disconnectedState = (Integer) ReflectionUtil.getStaticFieldValue(preciseCallStateClass, "PRECISE_CALL_STATE_DISCONNECTED", (Object) null);
            } catch (Throwable tr) {
                // ErrorIgnored
            }
            initPhoneKeys(reflection);
        }
        return preciseCallState;
    }

    /**
     * Returns FALSE for idle or disconnected and TRUE for any value above the not-valid constant.
     * It returns null for null input, for a value at or below that constant, or when the constants
     * needed are unknown. Idle and disconnected are checked first, so they win even when they lie
     * above the not-valid value.
     */
    private Boolean classifyCallState(Integer callState) {
        Boolean ret = null;
        if (callState != null) {
            if (idleState != null && sameNumber(idleState, callState)) {
                ret = Boolean.FALSE;
            } else if (disconnectedState != null && sameNumber(disconnectedState, callState)) {
                ret = Boolean.FALSE;
            } else if (notValidState != null && callState > notValidState) {
                ret = Boolean.TRUE;
            }
        }
        return ret;
    }

    private long handleCallState(ApiCall request, RequestInfo info) {
        long startMs = getElapsed();
        Integer ringingCallState = null;
        Integer foregroundCallState = null;
        Integer backgroundCallState;
        MessageEvent message = (MessageEvent) request;
        try {
            // Each getter is invoked on the event's object. Any failure leaves that state null,
            // which classifies as unknown.
            ringingCallState = (Integer) ReflectionUtil.invokeExecutable(ringingCallStateMethod, message.obj);
        } catch (Throwable tr) { // ErrorIgnored
        }
        try {
            foregroundCallState = (Integer) ReflectionUtil.invokeExecutable(foregroundCallStateMethod, message.obj);
        } catch (Throwable tr) { // ErrorIgnored
        }
        try {
            backgroundCallState = (Integer) ReflectionUtil.invokeExecutable(backgroundCallStateMethod, message.obj);
        } catch (Throwable tr) { // ErrorIgnored
            backgroundCallState = null;
        }
        final Boolean ringing = classifyCallState(ringingCallState);
        Boolean active = classifyCallState(foregroundCallState);
        Boolean background = classifyCallState(backgroundCallState);
        // A TRUE background call overrides the foreground result, while a FALSE background only
        // fills in an unknown foreground. Example: foreground FALSE with background TRUE gives
        // active TRUE, and foreground TRUE with background FALSE stays TRUE.
        if (sameBoolean(background, Boolean.TRUE)) {
            active = background;
        } else if (background != null && active == null) {
            active = background;
        }
        final ModemStatus state = (ModemStatus) findMonitor(ModemStatus.class);
        boolean newly = false;
        // With a subId the result goes into the per-id arrays; without one it goes into activeFlag
        // and readyFlag.
        if (message.subId != null) {
            // With no stored ids and no id list there is nothing to update, and nothing counts as
            // changed.
            if (state.timeStamps == null && message.subIds == null) {
                newly = false;
            } else if (message.subIds != null) {
                // The local names differ from the monitor fields they replace. activeFlags goes to
                // enabledFlags, readyFlags (ringing) goes to pendingFlags, and networkFlags goes
                // to the monitor's readyFlags, which handleEcmState uses for the ECM flag.
                Boolean[] activeFlags = new Boolean[message.subIds.length];
                Boolean[] readyFlags = new Boolean[message.subIds.length];
                Boolean[] networkFlags = new Boolean[message.subIds.length];
                int idx = 0;
                for (; idx < message.subIds.length; ++idx) {

                    // The reporting id takes the new active and ringing values and a null ECM
                    // flag. It counts as changed when it is new or when either flag differs from
                    // the stored one.
                    if (sameNumber(message.subId, message.subIds[idx])) {
                        Integer index = indexOfLong(message.subId, state.timeStamps);
                        if (index != null) {
                            newly = newly || !(sameBoolean(active, state.enabledFlags[index]) && sameBoolean(ringing, state.pendingFlags[index]));
                        } else {
                            newly = true;
                        }
                        activeFlags[idx] = active;
                        readyFlags[idx] = ringing; // ringing flag
                        networkFlags[idx] = null;
                    } else if (message.subIds[idx] != null) {
                        Integer index = indexOfLong(message.subIds[idx], state.timeStamps);
                        if (index != null) {
                            activeFlags[idx] = state.enabledFlags[index];
                            readyFlags[idx] = state.pendingFlags[index];
                            networkFlags[idx] = state.readyFlags[index];
                        } else {
                            newly = true;
                        }
                    } else if (state.timeStamps != null && idx < state.timeStamps.length && state.timeStamps[idx] != null) {
                        newly = true;
                    }
                }
                // After the loop idx equals subIds.length, so this scans only stored ids beyond
                // the new list's length. Any non-null one means an id was dropped.
                if (!newly && state.timeStamps != null) {
                    for (; idx < state.timeStamps.length; ++idx) {
                        if (state.timeStamps[idx] != null) {
                            newly = true;
                            break;
                        }
                    }
                }
                // The stored arrays are replaced with those built in this call, and message.subIds
                // itself becomes the stored id array.
                state.timeStamps = message.subIds;
                state.enabledFlags = activeFlags;
                state.pendingFlags = readyFlags;
                state.readyFlags = networkFlags;
                // Even without a flag change, the monitor is republished while its validity is not
                // TRUE.
                if (!newly) {
                    newly = !sameBoolean(state.isValid(), Boolean.TRUE);
                }
            } else { // message.subIds == null
                // When the id list goes away, all per-id arrays are cleared and the change is
                // always published.
                state.timeStamps = message.subIds;
                state.enabledFlags = null;
                state.pendingFlags = null;
                state.readyFlags = null;
                newly = true;
            }
        } else {
            // Without a subId, a change is any difference in the two flags, or a monitor whose
            // validity is not TRUE.
            newly = !(sameBoolean(state.isValid(), Boolean.TRUE) && sameBoolean(state.activeFlag, active) && sameBoolean(state.readyFlag, ringing));
            state.activeFlag = active; // foreground or background
            state.readyFlag = ringing; // ringing
        }
        // Logs activeFlag and readyFlag, then each stored id with its enabled, pending and ready
        // flags.
        if (newly) {
            updateMonitor(ModemStatus.class, true, request);
            info.logBuffer.append(" call: ");
            appendBoolean(info.logBuffer, state.activeFlag);
            appendBoolean(info.logBuffer, state.readyFlag);
            if (state.timeStamps != null) {
                for (int idx = 0; idx < state.timeStamps.length; ++idx) {
                    info.logBuffer.append(" [");
                    appendNumber(info.logBuffer, state.timeStamps[idx]);
                    info.logBuffer.append(']');
                    appendBoolean(info.logBuffer, state.enabledFlags[idx]);
                    appendBoolean(info.logBuffer, state.pendingFlags[idx]);
                    appendBoolean(info.logBuffer, state.readyFlags[idx]);
                }
            }
        }
        return startMs == 0 ? 0 : getElapsed() - startMs;
    }

    private long reloadCallState(ApiCall request, RequestInfo info) {
        long startMs = getElapsed();
        ModemStatus state = (ModemStatus) findMonitor(ModemStatus.class);
        // Applies the same reload rule as reloadServiceState, but to ModemStatus.
        Boolean cached = state.isValid();
        if (cached == null) {
            info.logBuffer.append(" reload ");
            enqueue(request, info);
        }
        return startMs == 0 ? 0 : getElapsed() - startMs;
    }

    /**
     * Extra names used by handleEcmState. initPhoneKeys reads them from PhoneConstants and falls
     * back to literal names when a field is missing, unreadable or empty; they stay null if
     * initPhoneKeys never ran.
     */
    private String ecmStateKey;
    private String subscriptionKey;

    private void initPhoneKeys(ReflectionUtil reflection) {
        Class phoneConstants = reflection.loadClass("com.android.internal.telephony.PhoneConstants");
        try {
            ecmStateKey = (String) ReflectionUtil.getStaticFieldValue(phoneConstants, "PHONE_IN_ECM_STATE", (Object) null);
        } catch (Throwable tr) { // ErrorIgnored
        }
        if (TextUtils.isEmpty(ecmStateKey)) {
            ecmStateKey = "phoneinECMState";
        }
        try {
            subscriptionKey = (String) ReflectionUtil.getStaticFieldValue(phoneConstants, "SUBSCRIPTION_KEY", (Object) null);
        } catch (Throwable tr) { // ErrorIgnored
        }
        if (TextUtils.isEmpty(subscriptionKey)) {
            subscriptionKey = "subscription";
        }
    }

    private long handleEcmState(ApiCall request, RequestInfo info) {
        long startMs = getElapsed();
        // Acts only after enqueue has set listenPreciseCallState and when the extras carry the ECM
        // key; otherwise it returns without logging.
        if (listenPreciseCallState != null && request.extras != null && request.extras.containsKey(ecmStateKey)) {
            info.logBuffer.append(" ecb: ");
            // getBoolean yields false when the value is absent or not a boolean. The boxed value
            // is therefore never null, and the unboxing in the final log line cannot throw.
            Boolean ecmState = request.extras.getBoolean(ecmStateKey);
            if (request.extras.containsKey(subscriptionKey)) {
                Long subscription = null;
                // The subscription may be stored as an int or a long. getInt returns -1 for a long
                // value, so getLong is tried next, and a negative value in either form leaves
                // subscription null.
                try {
                    long value = request.extras.getInt(subscriptionKey, -1);
                    if (value >= 0) {
                        subscription = value;
                    }
                } catch (Throwable tr_0) { // ErrorIgnored
                }
                if (subscription == null) {
                    try {
                        long value = request.extras.getLong(subscriptionKey, -1);
                        if (value >= 0) {
                            subscription = value;
                        }
                    } catch (Throwable tr_1) { // ErrorIgnored
                    }
                }
                ModemStatus state = (ModemStatus) findMonitor(ModemStatus.class);
                // Only an id already stored by handleCallState is updated, and its ECM flag is
                // written in place. The monitor is republished only when its validity is TRUE.
                if (state.timeStamps != null) {
                    Integer index = indexOfLong(subscription, state.timeStamps);
                    if (index != null && !sameBoolean(ecmState, state.readyFlags[index])) {
                        state.readyFlags[index] = ecmState;
                        if (sameBoolean(state.isValid(), Boolean.TRUE)) {
                            updateMonitor(ModemStatus.class, true, request);
                        }
                    }
                }
                info.logBuffer.append('[');
                appendNumber(info.logBuffer, subscription);
                info.logBuffer.append(']');
            }
            info.logBuffer.append(ecmState ? "on" : "off");
        }
        return startMs == 0 ? 0 : getElapsed() - startMs;
    }
}
