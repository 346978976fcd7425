/*
 * Collects Android ServiceState and call state per SIM slot into a list of cache entries, and once
 * the list is complete enough turns each entry into a ServiceSnapshot and answers every queued
 * request with that list. Entries arrive through recordServiceState, which always ends by calling
 * recordCallState, and through appendSubscriptions, which seeds blank placeholders; buildResponse
 * then decides whether to answer or keep waiting. registerCallbacks keeps one ServiceStateListener
 * per subscription id, and a Handler timeout posts a timeout request through postCallback, with
 * isIdle reporting busy while it is pending. ServiceState methods and constants that differ across
 * API levels are looked up by reflection and cached in fields. When verbose, system properties can
 * substitute fake operator, data and RAT values.
 */
package com.htc.mobiledata.services;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.ServiceState;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.htc.apputil.ReflectionHelper;
import com.htc.apputil.ServiceRequest;
import com.htc.apputil.SystemPropertiesReader;
import com.htc.apputil.WorkRequest;
import com.htc.mobiledata.MobileDataUtils;

import java.util.LinkedList;

/**
 * Manager services for Phone Service State and related state changes.
 */
public class SvcpPhoneState extends ServiceRequest._ServiceComponent {

    /**
     * The request types handed to the base class through getRequestTypes; the intent,
     * listener-callback and timeout request classes are not in this array.
     */
    private static final Class[] requestClasses = new Class[] {
            RqojPhoneServiceStateQuery.class,
            RqojPhoneSimChanged.class,
    };

    /**
     * Only read here, in postCallback, where it is copied into the new task's phoneCount.
     */
    Integer defaultSubId;
    String label;

    /**
     * Reflected getVoiceRegState and getDataRegState, looked up in buildResponse at version 18 and
     * up; while null, buildResponse uses getState() for the voice state and reuses it for data.
     */
    private Object getVoiceRegStateMethod;
    private Object getDataRegStateMethod;

    /**
     * Reflected roaming-type getters, looked up only at version 22 and up; while null, voice
     * roaming falls back to getRoaming() mapped to 1 or 0.
     */
    private Object getVoiceRoamingTypeMethod;
    private Object getDataRoamingTypeMethod;
    /**
     * Roaming type constants read from the ServiceState static fields of the same name in
     * buildResponse; a field that cannot be read gets the value noted beside it there (0, 1, 2 or
     * 3).
     */
    private Integer roamingTypeNotRoaming;
    private Integer roamingTypeUnknown;
    private Integer roamingTypeDomestic;
    private Integer roamingTypeInternational;

    /**
     * Reflected network-type getters, looked up at version 18 and up; their results go into the
     * snapshot's stateCode (voice) and code (data).
     */
    private Object getVoiceNetworkTypeMethod;
    private Object getDataNetworkTypeMethod;

    @Override
    public String getLogTag() {
        return "MdScPhnSt";
    }

    @Override
    protected Class[] getRequestTypes() {
        return requestClasses;
    }

    /**
     * Each task gets this component as its owner; postCallback builds its own task the same way
     * and then fills in result and phoneCount.
     */
    @Override
    public WorkRequest createTask() {
        return new PhoneStateQueryTask(this);
    }

    /**
     * Creates the handler behind timeoutHandler; before a host is attached the field is null, so
     * scheduleTimeout does nothing and hasPendingTimeout reports false.
     */
    @Override
    protected void onHostAttached(Object host) {
        super.onHostAttached(host);
        PhoneStateHandler handler = new PhoneStateHandler();
        handler.phoneState = this;
        timeoutHandler = handler;
    }

    /**
     * Reports busy while a WHAT_TIMEOUT message is queued, so the component is not idle between
     * scheduling a listener timeout and its firing or cancellation.
     */
    @Override
    public boolean isIdle(boolean slow) {
        return super.isIdle(slow) && !hasPendingTimeout();
    }

    /**
     * Listeners and the intent receiver are released before the base release; unregisterCallbacks
     * gets a null message, so nothing is logged here.
     */
    @Override
    public void release() {
        unregisterCallbacks(null);
        releaseStateListener();

        super.release();
    }

    /**
     * The Message.what used for every timeout; cancelTimeout removes all messages with this code
     * regardless of which request they name.
     */
    private static final int WHAT_TIMEOUT = 1;

    /**
     * Delays in seconds; scheduleTimeout multiplies by 1000, so a normal timeout is 1000 ms
     * (logged as tmr3e8) and an initializing one 3000 ms (tmrbb8).
     */
    private static final long LISTENER_TIMEOUT_SEC = 1;
    private static final long LISTENER_TIMEOUT_INIT_SEC = 3;

    /**
     * Sends a result request back through the request manager as a new query task carrying result
     * and defaultSubId. The component is suspended before submitting; when there is no request
     * manager or submit returns zero or less, it is resumed, errmsg is logged and the component
     * detaches itself, so a failed submission does not leave it suspended.
     */
    void postCallback(ServiceRequest._ServiceComponent.Request result, String errmsg) {
        final PhoneStateQueryTask task = new PhoneStateQueryTask(this);

        task.result = result;
        task.phoneCount = defaultSubId;

        suspend();
        if ((getRequestManager() != null ? getRequestManager().submit(task) : 0) <= 0) {
            resume();
            Log.e(getLogTag(), errmsg);

            detach();
        }
    }

    /**
     * Queued requests wrapped in RequestRecord, waiting for buildResponse; created on the first
     * enqueue and emptied, but not set back to null, each time a response is built.
     */
    private LinkedList pendingRequests = null;

    /**
     * Per-slot PhoneStateCache entries read by buildResponse. In each entry, lastTime holds the
     * subscription id, serviceState the ServiceState, state the call state, detail the phone type
     * and retryCount the slot index. With more than one phone it is allocated with phoneCount
     * slots on the first matched record; with one phone it starts empty and grows by appends.
     */
    private LinkedList subscriptionStates = null;

    /**
     * Appends the request to the queue and logs its size: " qc" when the queue is created,
     * otherwise " q" plus the new size when verbose or when others are already waiting. Example:
     * with two already queued the log gains " q3"; after a drain leaves the queue empty, a
     * non-verbose enqueue logs nothing.
     */
    void enqueueRequest(ServiceRequest._ServiceComponent.Request request, StringBuilder message) {
        final RequestRecord record = new RequestRecord(request);
        if (pendingRequests == null) {
            pendingRequests = new LinkedList();
            message.append(" qc");
        } else if (isVerbose() || pendingRequests.size() != 0) {
            message.append(" q");
            message.append(pendingRequests.size() + 1);
        }
        pendingRequests.add(record);
    }

    /**
     * The intent receiver, created at most once by startListener and cleared by
     * releaseStateListener so that a later start can create a new one.
     */
    IntentStateReceiver stateListener;

    /**
     * Returns null when a receiver already exists and nothing was attempted, true when one was
     * created, and false when creation threw (appending "x-rx ") or no activation intents were
     * given (appending "x-act "). The timeoutHandler parameter, not the field, is passed to the
     * receiver.
     */
    Boolean startListener(ServiceRequest._ServiceComponent.Request request, String[] activationIntents,
                                  Handler timeoutHandler, StringBuilder extraMsg) {
        Boolean res = null;

        if (stateListener == null) {
            if (activationIntents != null && activationIntents.length > 0) {
                try {
                    stateListener = new IntentStateReceiver(this, getContext(), activationIntents,
                            null, timeoutHandler, getLogTag());
                } catch (Throwable x) {
                    if (extraMsg != null) {
                        extraMsg.append("x-rx ");
                    }
                }
            } else if (extraMsg != null) {
                extraMsg.append("x-act ");
            }
            res = (stateListener != null) ? true : false;
        }
        return res;
    }

    /**
     * Clearing the field lets a later startListener call create a fresh receiver.
     */
    private void releaseStateListener() {
        if (stateListener != null) {
            stateListener.release();
            stateListener = null;
        }
    }

    /**
     * Extra key for the subscription id, read from the PhoneConstants class on first use; it is
     * read again on each call while the read returns null, and an empty key skips extraction.
     */
    private String subscriptionKey;
    /**
     * Cache for getNewFromBundleMethod; stays null while the lookup fails, so each call retries.
     */
    private Object newFromBundleMethod;

    /**
     * Below version 21, or when the key is unknown or the intent lacks the extra, returns null and
     * logs nothing. Otherwise, from version 22 the extra is read as an int and widened to long; a
     * long read follows only when the int read was skipped or threw, and any failure there leaves
     * null. With extraMsg given, ':' and the id are appended via appendSubscription, e.g. ":1a"
     * for 26 or ":-" for null.
     */
    Long getSubscriptionId(int version, Intent intent, StringBuilder extraMsg) {
        Long subId = null;

        if (version >= 21) {
            if (subscriptionKey == null) {
                subscriptionKey = MobileDataUtils.readStaticString(
                        "com.android.internal.telephony.PhoneConstants", "SUBSCRIPTION_KEY");
            }
            if (!TextUtils.isEmpty(subscriptionKey) && intent.hasExtra(subscriptionKey)) {
                if (version >= 22) {
                    try {
                        final int temp = intent.getIntExtra(subscriptionKey, 0);
                        subId = (long)temp;
                    } catch (Throwable x) {
                        // ignored;
                    }
                }
                if (subId == null) {
                    try {
                        subId = intent.getLongExtra(subscriptionKey, 0L);
                    } catch (Throwable x) {
                        // ignored;
                    }
                }
                if (extraMsg != null) {
                    extraMsg.append(':');
                    appendSubscription(extraMsg, subId);
                }
            }
        }

        return subId;
    }

    /**
     * Looks up the static ServiceState.newFromBundle(Bundle) by reflection and caches it; a failed
     * lookup leaves the field null so the next call tries again.
     */
    final Object getNewFromBundleMethod() {
        if (newFromBundleMethod == null) {
            final ReflectionHelper reflection = new ReflectionHelper(null, null);
            final String serviceStateClassName = "android.telephony.ServiceState";
            final String fieldName = "newFromBundle";
            final Class[] paramTypes = new Class[]{Bundle.class};

            newFromBundleMethod = reflection.getExecutable(serviceStateClassName, fieldName, paramTypes);
        }
        return newFromBundleMethod;
    }

    /**
     * Null-aware id equality: two nulls match, a null and a non-null differ, otherwise the long
     * values are compared. Example: (null, null) is true, (5, null) false, (5, 5) true.
     */
    private static boolean sameSubscription(Long sub1, Long sub2) {
        boolean same = true;
        if (sub1 != null) {
            if (sub2 != null) {
                if (sub1.longValue() != sub2.longValue()) {
                    same = false;
                }
            } else {
                same = false;
            }
        } else if (sub2 != null) {
            same = false;
        }
        return same;
    }

    /**
     * Returns the first position whose id matches under sameSubscription, so a null id finds the
     * first null entry; null when the array is null or nothing matches.
     */
    private Integer indexOfSubscription(Long[] subscriptionIds, Long subscriptionId) {
        Integer index = null;

        // match in list
        for (int i = 0; subscriptionIds != null && i < subscriptionIds.length; ++i) {
            if (sameSubscription(subscriptionId, subscriptionIds[i])) {
                index = i;
                break;
            }
        }

        return index;
    }

    /**
     * Replaces service values with fakes from system properties, only when verbose; returns source
     * untouched otherwise or when neither property is set. The property number N is phoneIndex+1,
     * or 1 when phoneIndex is null (logged with "(def)"). persist.mdfake.op<N>_mccmnc always works
     * on a new or copied ServiceState; persist.mdfake.op<N>_data creates one only when none exists
     * yet and otherwise writes into ret as it stands. Callers detect a substitution by comparing
     * the returned reference with the one they passed in.
     */
    private ServiceState applyFakeOperator(ServiceState source, Integer phoneIndex) {
        ServiceState ret = source;

        if (isVerbose()) {
            final SystemPropertiesReader propsReader = new SystemPropertiesReader();
            String sourceOp = (source != null) ? source.getOperatorNumeric() : null;
            // Example: phoneIndex 0 reads persist.mdfake.op1_*, phoneIndex 1 reads op2, and null
            // also reads op1.
            final int fakeIndex = ((phoneIndex != null) ? (phoneIndex + 1) : 1);
            String fakeOp = propsReader.getString("persist.mdfake.op" + fakeIndex + "_mccmnc");
            if (!TextUtils.isEmpty(fakeOp)) {
                {
                    final StringBuilder sb = new StringBuilder();
                    sb.append("[DEV] fake ");
                    if (phoneIndex == null) {
                        sb.append("(def)");
                    }
                    sb.append("OP").append(fakeIndex);
                    sb.append(" MCCMNC: ").append(sourceOp).append(" -> ").append(fakeOp);
                    Log.d(getLogTag(), sb.toString());
                }

                // From here ret no longer refers to the caller's source, so the operator changes
                // below leave the source untouched.
                if (source == null) {
                    ret = new ServiceState();
                } else {
                    ret = new ServiceState(source);
                }
                // "null" means out of service with no operator change; "home" means in service,
                // not roaming, with a home fake operator; "domestic" and "international" set the
                // voice roaming type 2 or 3 through reflection; any other value is used as the
                // operator numeric of a roaming fake.
                if (TextUtils.equals(fakeOp, "null")) {
                    ret.setState(ServiceState.STATE_OUT_OF_SERVICE);
                    fakeOp = null;
                } else if (TextUtils.equals(fakeOp, "home")) {
                    ret.setState(ServiceState.STATE_IN_SERVICE);
                    ret.setRoaming(false);
                    ret.setOperatorName("Fake Operator", "Fake", "00000");
                    fakeOp = null;
                } else if (TextUtils.equals(fakeOp, "domestic")) {
                    // Preset before the reflective call so that if setVoiceRoamingType is missing
                    // or throws, fakeOp stays non-null and the generic roaming branch below
                    // applies with this numeric.
                    fakeOp = "00001";
                    final Object proc = invokeWithParamType("setVoiceRoamingType", int.class);
                    if (proc != null) {
                        try {
                            ReflectionHelper.invokeExecutable(proc, ret, Integer.valueOf(2));
                            ret.setState(ServiceState.STATE_IN_SERVICE);
                            ret.setOperatorName("Fake Operator(D)", "Fake(D)", "00001");
                            fakeOp = null;
                        } catch (Throwable x) {
                            // ignored;
                        }
                    }
                } else if (TextUtils.equals(fakeOp, "international")) {
                    fakeOp = "10000";
                    final Object proc = invokeWithParamType("setVoiceRoamingType", int.class);
                    if (proc != null) {
                        try {
                            ReflectionHelper.invokeExecutable(proc, ret, Integer.valueOf(3));
                            ret.setState(ServiceState.STATE_IN_SERVICE);
                            ret.setOperatorName("Fake Operator(I)", "Fake(I)", "10000");
                            fakeOp = null;
                        } catch (Throwable x) {
                            // ignored;
                        }
                    }
                }
                // Reached for an unrecognized value, taken as the numeric, or when the domestic or
                // international setter failed; each successful branch above cleared fakeOp to skip
                // this.
                if (fakeOp != null) {
                    ret.setState(ServiceState.STATE_IN_SERVICE);
                    ret.setRoaming(true);
                    ret.setOperatorName("Fake(R) Operator", "Fake(R)", fakeOp);
                }
            }
            // Accepted data values are "null", "home", "roam", "domestic" and "international"; any
            // other value leaves dataValue null and nothing is changed.
            String fakeData = propsReader.getString("persist.mdfake.op" + fakeIndex + "_data");
            if (!TextUtils.isEmpty(fakeData)) {

                // For Data
                Integer dataValue = null;
                // Uses the same 0 to 3 roaming type values that buildResponse switches on; stays
                // null for "null" so the data roaming type is not touched.
                Integer dataRoaming = null;
                if (TextUtils.equals(fakeData, "null")) {
                    dataValue = ServiceState.STATE_OUT_OF_SERVICE;
                } else if (TextUtils.equals(fakeData, "home")) {
                    dataValue = ServiceState.STATE_IN_SERVICE;
                    dataRoaming = Integer.valueOf(0);
                } else if (TextUtils.equals(fakeData, "roam")) {
                    dataValue = ServiceState.STATE_IN_SERVICE;
                    dataRoaming = Integer.valueOf(1);
                } else if (TextUtils.equals(fakeData, "domestic")) {
                    dataValue = ServiceState.STATE_IN_SERVICE;
                    dataRoaming = Integer.valueOf(2);
                } else if (TextUtils.equals(fakeData, "international")) {
                    dataValue = ServiceState.STATE_IN_SERVICE;
                    dataRoaming = Integer.valueOf(3);
                }

                if (dataValue != null) {
                    final ReflectionHelper reflection = new ReflectionHelper(null, null); // temp one
                    Integer sourceData = null;
                    // The source's current data registration state is read only for the log line;
                    // a missing getter or null source logs null.
                    Object getter = reflection.getExecutable(
                            "android.telephony.ServiceState", "getDataRegState", new Class[0]);
                    if (source != null && getter != null) {
                        try {
                            sourceData = (Integer)ReflectionHelper.invokeExecutable(getter, source);
                        } catch (Throwable x) {
                            // ignored;
                        }
                    }
                    {
                        final StringBuilder sb = new StringBuilder();
                        sb.append("[DEV] fake ");
                        if (phoneIndex == null) {
                            sb.append("(def)");
                        }
                        sb.append("OP").append(fakeIndex);
                        sb.append(" data: ").append(sourceData).append(" -> ").append(dataValue);
                        Log.d(getLogTag(), sb.toString());
                    }

                    // ret is null only when there was no source and no operator fake, so a blank
                    // ServiceState is created to carry the data fields.
                    if (ret == null) {
                        if (source == null) {
                            ret = new ServiceState();
                        } else {
                            ret = new ServiceState(source);
                        }
                    }

                    // Failures of setDataRegState and setDataRoamingType are ignored, so the
                    // returned state may carry only some of the faked data fields.
                    final Object setter = reflection.getExecutable(
                            "android.telephony.ServiceState", "setDataRegState",
                            new Class[]{int.class});
                    if (setter != null) {
                        try {
                            ReflectionHelper.invokeExecutable(setter, ret, Integer.valueOf(dataValue));
                        } catch (Throwable x) {
                            // ignored;
                        }
                    }
                    final Object roamSetter = invokeWithParamType("setDataRoamingType", int.class);
                    if (dataRoaming != null && roamSetter != null) {
                        try {
                            ReflectionHelper.invokeExecutable(roamSetter, ret, dataRoaming);
                        } catch (Throwable x) {
                            // ignored;
                        }
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Stores the ServiceState in the entry for its slot and then always calls recordCallState with
     * the subscription id, which verbose faking may have replaced. With more than one phone, the
     * slot is phoneIndex when given, otherwise the position of subscriptionId in subscriptionIds.
     * An entry is replaced, with firstTime set to timestamp, when its id or its state (by equals)
     * differs; otherwise " dup" is logged. Without a slot the state is dropped unless verbose
     * faking supplied one.
     */
    final void recordServiceState(ServiceRequest._ServiceComponent.Request request, Long subscriptionId,
                                  Integer phoneIndex, ServiceState serviceState, Long timestamp,
                                  Integer phoneCount, Long[] subscriptionIds,
                                  StringBuilder message) {
        Integer matchIndex = null;
        if (phoneCount != null && phoneCount > 1) {
            if (phoneIndex == null) {
                matchIndex = indexOfSubscription(subscriptionIds, subscriptionId);
            } else {
                matchIndex = phoneIndex;
            }

            if (matchIndex != null) { // allocate and assign list if subid found, or phone index is assigned
                // The first matched call builds phoneCount empty slots, seeding each slot's
                // lastTime with its subscription id so the update below sees the same subscription
                // but no state, and stores the incoming state.
                if (subscriptionStates == null) {
                    subscriptionStates = new LinkedList();
                    for (int i = 0; i < phoneCount; ++i) {
                        final PhoneStateCache cache = new PhoneStateCache(this);
                        if (subscriptionIds != null && i < subscriptionIds.length) {
                            cache.lastTime = subscriptionIds[i];
                        }
                        if (isVerbose()) {
                            cache.serviceState = applyFakeOperator(cache.serviceState, i);
                        }
                        subscriptionStates.add(cache);
                    }
                } else if (isVerbose()) {
                    // Verbose only: when the fake replaced the state of a request with no
                    // subscription id, a synthetic id of 0x101 plus the slot is used, e.g. slot 1
                    // gets 0x102.
                    final ServiceState override = applyFakeOperator(serviceState, matchIndex);
                    if (serviceState != override && override != null && subscriptionId == null) {
                        // override subscriptionId when the operator is faked
                        subscriptionId = Long.valueOf(0x101 + matchIndex);
                        serviceState = override;
                    } else {
                        serviceState = override;
                    }
                }
            } else if (isVerbose()) {
                // No slot matched: verbose mode applies the default fake (op1); when it replaced
                // the state of a request with no id, the id becomes 0x100. matchIndex stays null,
                // so the entry is appended as new, but only if the list already exists.
                final ServiceState override = applyFakeOperator(serviceState, matchIndex);
                if (serviceState != override && override != null && subscriptionId == null) {
                    subscriptionId = Long.valueOf((long)0x100);
                    serviceState = override;
                    matchIndex = null;
                } else {
                    serviceState = override;
                    matchIndex = null;
                }
            } else {
                // Non-verbose with no slot: the state is discarded and only the call-state step
                // below runs.
                serviceState = null;
                matchIndex = null;
            }
        } else {
            // single SIM
            if (isVerbose()) {
                serviceState = applyFakeOperator(serviceState, 0);
            }
            // Single SIM: the first call creates an empty list and appends the state as a new
            // entry; later calls update index 0, so one entry is kept.
            if (subscriptionStates == null) {
                subscriptionStates = new LinkedList();
            } else if (subscriptionStates.size() > 0) {
                matchIndex = 0;
            }
        }

        // Update subscription history
        if (serviceState != null) {
            if (matchIndex != null) {
                // A slot index past the list size, possible when phoneIndex comes from the caller,
                // is logged as " null" and nothing is stored.
                PhoneStateCache cache = (matchIndex < subscriptionStates.size())
                        ? (PhoneStateCache)subscriptionStates.get(matchIndex) : null;
                if (cache != null) {
                    // The replaced entry's lastTime takes the incoming id, which is null for
                    // placeholders recorded without one.
                    if (!sameSubscription(cache.lastTime, subscriptionId) ||
                            cache.serviceState == null ||
                            !cache.serviceState.equals(serviceState)) {
                        cache.firstTime = timestamp;
                        cache.lastTime = subscriptionId;
                        cache.serviceState = serviceState;
                    } else if (message != null) {
                        message.append(" dup");
                    }
                } else if (message != null) {
                    message.append(" null");
                }
            } else {
                if (message != null) {
                    message.append(" new");
                }

                // Example: on the single-SIM first call the list was just created empty, so this
                // entry becomes index 0 and later calls reach it by matchIndex 0.
                final PhoneStateCache cache = new PhoneStateCache(this);
                cache.firstTime = timestamp;
                cache.lastTime = subscriptionId;
                cache.serviceState = serviceState;

                if (subscriptionStates != null) {
                    subscriptionStates.add(cache);
                }
            }
        }

        // Call state is refreshed on every record, including duplicates and discarded states.
        recordCallState(request, subscriptionId, timestamp, phoneCount, subscriptionIds, message);
    }

    /**
     * Seeds placeholder entries with a blank ServiceState so buildResponse can treat slots as
     * filled, passing no timestamp and no log message. Single SIM: records one placeholder,
     * logging " req", only when no entry exists yet; the phoneIndex of 0 is ignored on that path.
     * More than one phone: for each id, logs a space and the slot index, and records a placeholder
     * only where the slot has no entry or no state, so real states are kept. No ids with more than
     * one phone logs " no subid".
     */
    void appendSubscriptions(ServiceRequest._ServiceComponent.Request request, Integer phoneCount,
                                     Long[] subscriptionIds, StringBuilder message) {
        final ServiceState serviceState = new ServiceState();
        if (phoneCount == null || phoneCount <= 1) {
            if (subscriptionStates == null || subscriptionStates.size() <= 0) {
                message.append(" req");
                recordServiceState(request, null, 0, serviceState, null,
                        phoneCount, subscriptionIds, null);
            }
        } else if (subscriptionIds != null) {
            for (int i = 0; i < subscriptionIds.length; ++i) {
                message.append(' ');
                message.append(i);
                boolean updateHistory = true;
                if (subscriptionStates != null) {
                    PhoneStateCache cache = (i < subscriptionStates.size())
                            ? (PhoneStateCache)subscriptionStates.get(i) : null;
                    // Example: with two ids where slot 0 has a state and slot 1 does not, only
                    // slot 1 gets a placeholder and the log reads " 0 1".
                    updateHistory = (cache == null || cache.serviceState == null);
                }
                if (updateHistory) {
                    recordServiceState(request, subscriptionIds[i], i, serviceState,
                            null, phoneCount, subscriptionIds, null);
                }
            }
        } else {
            message.append(" no subid");
        }
    }

    /**
     * Reads the call state and phone type for the subscription and stores them in the matching
     * entry. With more than one phone, the slot is the position of subscriptionId in
     * subscriptionIds, kept in retryCount and later exposed as the snapshot's slot; no match
     * records nothing. With one phone, getCallState() is read and the slot is 0. Unlike service
     * state, a changed call state sets firstTime only if it is still null and leaves lastTime
     * alone.
     */
    final void recordCallState(ServiceRequest._ServiceComponent.Request request, Long subscriptionId,
                               Long timestamp, Integer phoneCount, Long[] subscriptionIds,
                               StringBuilder message) {
        final TelephonyManager manager = getTelephonyManager(null);
        if (manager != null) {
            Integer callState = null;
            Integer phoneType = null;
            Integer retryCount = null;

            // The version from the host service, or the device API level when no service is
            // attached, gates each reflective path below.
            final int version;
            final MdServiceComponent service = getService();
            if (service != null) {
                version = service.getHostService();
            } else {
                version = MobileDataUtils.getApiLevel();
            }

            // Retrieve Call State
            final ReflectionHelper reflection = new ReflectionHelper(null, null); // temp one
            Integer matchIndex = null;
            if (phoneCount != null && phoneCount > 1) {
                // From here retryCount holds the matched slot index; it is copied into matchIndex
                // after the call state is read.
                retryCount = indexOfSubscription(subscriptionIds, subscriptionId);
                if (retryCount != null) {
                    // Same slot allocation as in recordServiceState, for the case where call state
                    // is recorded before any service state.
                    if (subscriptionStates == null) {
                        subscriptionStates = new LinkedList();
                        for (int i = 0; i < phoneCount; ++i) {
                            final PhoneStateCache cache = new PhoneStateCache(this);
                            if (subscriptionIds != null && i < subscriptionIds.length) {
                                cache.lastTime = subscriptionIds[i];
                            }
                            if (isVerbose()) {
                                cache.serviceState = applyFakeOperator(cache.serviceState, i);
                            }
                            subscriptionStates.add(cache);
                        }
                    }

                    Long callSubscriptionId;
                    // Fallback order for a null id: the default voice subscription at version 24+,
                    // the DEFAULT_SUBSCRIPTION_ID field at 22+, the DEFAULT_SUB_ID field at 21+,
                    // and finally Long.MAX_VALUE. A non-null id is used as given.
                    if (subscriptionId == null && version >= 24) {
                        callSubscriptionId = (long)SubscriptionManager.getDefaultVoiceSubscriptionId();
                    } else {
                        callSubscriptionId = subscriptionId;
                    }
                    if (callSubscriptionId == null && version >= 22) {
                        Integer defSubCompat = null;
                        try {
                            defSubCompat = (Integer)reflection.getFieldValue(
                                    "android.telephony.SubscriptionManager",
                                    "DEFAULT_SUBSCRIPTION_ID", (Object)null);
                        } catch (Throwable x) {
                            // ignored;
                        }
                        if (defSubCompat != null) {
                            // Integer.MAX_VALUE is widened to Long.MAX_VALUE rather than kept at
                            // its int value; any other value is widened unchanged, e.g. 3 becomes
                            // 3L.
                            if (defSubCompat == Integer.MAX_VALUE) {
                                callSubscriptionId = Long.MAX_VALUE;
                            } else {
                                callSubscriptionId = (long)defSubCompat.intValue();
                            }
                        }
                    }
                    if (callSubscriptionId == null && version >= 21) {
                        try {
                            callSubscriptionId = (Long)reflection.getFieldValue(
                                    "android.telephony.SubscriptionManager",
                                    "DEFAULT_SUB_ID", (Object)null);
                        } catch (Throwable x) {
                            // ignored;
                        }
                    }
                    if (callSubscriptionId == null) {
                        callSubscriptionId = Long.MAX_VALUE;
                    }
                    if (callSubscriptionId != null) {
                        boolean needLong = true;
                        // At version 22+ getCallState(int) is tried first with the id narrowed by
                        // intValue (Long.MAX_VALUE narrows to -1); getCallState(long) is used when
                        // the int variant is missing or throws.
                        if (version >= 22) {
                            Object callStateMethod = reflection.getExecutable(
                                    "android.telephony.TelephonyManager",
                                    "getCallState", new Class[]{int.class});
                            if (callStateMethod != null) {
                                try {
                                    callState = (Integer)ReflectionHelper.invokeExecutable(callStateMethod,
                                            manager, Integer.valueOf(callSubscriptionId.intValue()));
                                    needLong = false;
                                } catch (Throwable x) {
                                    // ignored;
                                }
                            }
                        }
                        if (needLong) {
                            Object callStateMethod = reflection.getExecutable(
                                    "android.telephony.TelephonyManager",
                                    "getCallState", new Class[]{long.class});
                            if (callStateMethod != null) {
                                try {
                                    callState = (Integer)ReflectionHelper.invokeExecutable(callStateMethod,
                                            manager, Long.valueOf(callSubscriptionId.longValue()));
                                } catch (Throwable x) {
                                    // ignored;
                                }
                            }
                        }
                        // Phone type uses the same resolved id as the call state query, not the
                        // possibly null subscriptionId.
                        phoneType = MobileDataUtils.getPhoneType(getContext(), callSubscriptionId);
                    }
                    matchIndex = retryCount;
                }
            } else {
                // Single SIM mirrors recordServiceState: a new list leaves matchIndex null so the
                // call state becomes a new entry; an existing one updates index 0.
                if (subscriptionStates == null) {
                    subscriptionStates = new LinkedList();
                } else if (subscriptionStates.size() > 0) {
                    matchIndex = 0;
                }
                try {
                    callState = manager.getCallState();
                } catch (Throwable t) {
                    // ignored;
                }
                phoneType = MobileDataUtils.getPhoneType(getContext(), null);
                // Slot 0 for single SIM; it is appended after the dupC, nullC or newC markers and
                // stored as the entry's retryCount.
                retryCount = 0;
            }

            // Update subscription history
            if (callState != null) {
                if (matchIndex != null) {
                    PhoneStateCache cache = (matchIndex < subscriptionStates.size())
                            ? (PhoneStateCache)subscriptionStates.get(matchIndex) : null;
                    if (cache != null) {
                        // The phone type and slot below are refreshed even when the call state is
                        // a duplicate.
                        if (!sameSubscription(cache.lastTime, subscriptionId) ||
                                cache.state == null ||
                                !cache.state.equals(callState)) {
                            if (cache.firstTime == null) {
                                cache.firstTime = timestamp;
                            }
                            cache.state = callState;
                        } else if (message != null) {
                            message.append(" dupC");
                            if (retryCount != null) {
                                message.append(retryCount);
                            }
                        }
                        cache.detail = phoneType;
                        cache.retryCount = retryCount;
                    } else if (message != null) {
                        message.append(" nullC");
                        if (retryCount != null) {
                            message.append(retryCount);
                        }
                    }
                } else {
                    if (message != null) {
                        message.append(" newC");
                        if (retryCount != null) {
                            message.append(retryCount);
                        }
                    }

                    // A new entry carries the call state only; verbose faking may give it a
                    // service state using the slot as the property index.
                    PhoneStateCache cache = new PhoneStateCache(this);
                    cache.firstTime = timestamp;
                    cache.lastTime = subscriptionId;
                    cache.state = callState;
                    cache.detail = phoneType;
                    cache.retryCount = retryCount;

                    if (isVerbose()) {
                        cache.serviceState = applyFakeOperator(cache.serviceState, retryCount);
                    }

                    if (subscriptionStates != null) {
                        subscriptionStates.add(cache);
                    }
                }
            }
        }
    }

    /**
     * Returns the given manager, or looks up TELEPHONY_SERVICE when it is null; a lookup that
     * throws yields null.
     */
    private TelephonyManager getTelephonyManager(TelephonyManager manager) {
        if (manager == null) {
            try {
                manager = (TelephonyManager)getContext().getSystemService(Context.TELEPHONY_SERVICE);
            } catch (Throwable x) {
                // ignored;
            }
        }
        return manager;
    }

    /**
     * Registered ServiceStateListener objects, one per subscription id; null after
     * unregisterCallbacks and recreated by the next registerCallbacks with ids.
     */
    private LinkedList callbacks;

    /**
     * @return true if all callbacks were unregistered, false otherwise
     */
    boolean registerCallbacks(ServiceRequest._ServiceComponent.Request request, Long[] subscriptionIds,
                                      StringBuilder message) {
        // Brings the listeners in line with subscriptionIds: it starts one for each id not yet
        // registered, then stops and removes those whose id is no longer present. Entry 0 is
        // always considered even when null; later null entries are skipped. A null array
        // unregisters everything and is the only path that returns true, and only when callbacks
        // existed. Log: ", callback" before the first start, " drop" before the first removal,
        // then " (remain ...)" with the remaining ids.
        boolean resp = false;
        if (subscriptionIds != null) {
            boolean mark = false;
            if (callbacks == null) {
                callbacks = new LinkedList();
            }

            TelephonyManager manager = null;

            // add new registration if not exists
            for (int i = 0; i < subscriptionIds.length; ++i) {
                // Example: ids {null, 7, null} register listeners for null and 7 only.
                if (i != 0 && subscriptionIds[i] == null) {
                    continue;
                }
                boolean exists = false;
                for (int j = 0; !exists && j < callbacks.size(); ++j) {
                    ServiceStateListener item = (ServiceStateListener)callbacks.get(j);
                    if (item != null) {
                        exists = sameSubscription(item.subId, subscriptionIds[i]);
                    }
                }
                if (!exists) {
                    if (manager == null) {
                        manager = getTelephonyManager(null);
                    }
                    if (manager != null) {
                        final int version;
                        final MdServiceComponent service = getService();
                        if (service != null) {
                            version = service.getHostService();
                        } else {
                            version = MobileDataUtils.getApiLevel();
                        }

                        ServiceStateListener listener =
                                new ServiceStateListener(this, version, subscriptionIds[i]);
                        if (!mark) {
                            mark = true;
                            message.append(", callback");
                        }
                        message.append(' ');
                        // A listener is kept only when startListening returns no error; a failed
                        // id stays unregistered and is tried again on the next call.
                        Throwable error = listener.startListening(manager, message);
                        if (error == null) {
                            callbacks.add(listener);
                        }
                    }
                }
            }

            // remove mismatch registration
            int r = 0;
            // i advances only when the item is kept, because remove(i) shifts the next item into
            // position i.
            for (int i = 0; i < callbacks.size(); ) {
                ServiceStateListener item = (ServiceStateListener)callbacks.get(i);
                boolean contains = false;
                if (item != null) {
                    for (int j = 0; !contains && j < subscriptionIds.length; ++j) {
                        if (j == 0 || subscriptionIds[j] != null) {
                            contains = sameSubscription(item.subId, subscriptionIds[j]);
                        }
                    }
                }
                if (contains) {
                    ++i;
                } else {
                    if (manager == null) {
                        manager = getTelephonyManager(null);
                    }
                    if (manager != null) {
                        if (r == 0) {
                            r = 1;
                            message.append(" drop");
                        }
                        message.append(' ');
                        callbacks.remove(i);
                        if (item != null) {
                            item.stopListening(manager, message);
                        } else {
                            // A null item is removed and logged as the text "null".
                            message.append((String)null);
                        }
                    }
                }
            }
            if ((mark || r != 0) && callbacks != null) {
                message.append(" (remain");
                for (int i = 0; i < callbacks.size(); ++i) {
                    ServiceStateListener item = (ServiceStateListener)callbacks.get(i);
                    message.append(' ');
                    if (item != null) {
                        appendSubscription(message, item.subId);
                    } else {
                        message.append((String)null);
                    }
                }
                message.append(')');
            }
        } else if (callbacks != null) { // Remove all callback
            unregisterCallbacks(message);
            resp = true;
        }
        return resp;
    }

    /**
     * Stops and removes every listener, then sets callbacks to null even when the TelephonyManager
     * lookup failed, in which case listeners are discarded without stopListening. Returns the
     * lookup error, else the first error from stopListening, else null. With a message, logs "
     * unreg" plus the count and ':' before the per-listener output.
     */
    private Throwable unregisterCallbacks(StringBuilder message) {
        Throwable error = null;

        if (callbacks != null) {
            TelephonyManager manager = null;
            try {
                manager = (TelephonyManager)getContext().getSystemService(Context.TELEPHONY_SERVICE);
            } catch (Throwable x) {
                error = x;
            }
            if (manager != null) {
                if (message != null && callbacks.size() > 0) {
                    message.append(" unreg");
                    message.append(callbacks.size());
                    message.append(':');
                }
                while (callbacks.size() > 0) {
                    ServiceStateListener item = (ServiceStateListener)callbacks.remove(0);
                    if (item != null) {
                        if (message != null) {
                            message.append(' ');
                        }
                        Throwable ret = item.stopListening(manager, message);
                        if (error == null) {
                            error = ret;
                        }
                    }
                }
            }
            callbacks = null;
        }

        return error;
    }

    /**
     * Created in onHostAttached; carries WHAT_TIMEOUT messages whose obj is the name of the
     * request that scheduled them.
     */
    Handler timeoutHandler;

    private boolean hasPendingTimeout() {
        return timeoutHandler != null ? timeoutHandler.hasMessages(WHAT_TIMEOUT) : false;
    }

    /**
     * Removes every pending WHAT_TIMEOUT, whichever request scheduled it.
     */
    final void cancelTimeout() {
        if (timeoutHandler != null && timeoutHandler.hasMessages(WHAT_TIMEOUT)) {
            timeoutHandler.removeMessages(WHAT_TIMEOUT);
        }
    }

    /**
     * Replaces any pending timeout with one for this request: 3 s when initializing, otherwise 1
     * s, logging " tmr" and the delay in hex milliseconds. The message obj is the request name,
     * which handleTimeout reads back. message must be non-null; nothing happens before a host is
     * attached.
     */
    void scheduleTimeout(ServiceRequest._ServiceComponent.Request request, boolean initialize,
                                 StringBuilder message) {
        if (timeoutHandler != null) {
            final long msec = (initialize ? LISTENER_TIMEOUT_INIT_SEC : LISTENER_TIMEOUT_SEC) * 1000;
            message.append(" tmr");
            message.append(Long.toHexString(msec));

            cancelTimeout();
            timeoutHandler.sendMessageDelayed(
                    timeoutHandler.obtainMessage(WHAT_TIMEOUT, request.getName()), msec);
        }
    }

    /**
     * Turns a fired timeout into a RqojPhoneServiceStateResultTimeout named after the request, or
     * unnamed when obj is not a String, and posts it through postCallback. It logs "[name]
     * timeout" and returns null.
     */
    Throwable handleTimeout(Message message, StringBuilder msg) {
        final String name;
        if (message.obj != null && message.obj instanceof String) {
            name = (String)message.obj;
            msg.append('[').append(name).append("] ");
        } else {
            name = null;
        }
        msg.append("timeout");

        final RqojPhoneServiceStateResultTimeout resp =
                new RqojPhoneServiceStateResultTimeout(this, name);

        postCallback(resp, "Timeout fail to process");

        return null;
    }

    /**
     * ServiceState class loaded on first use; stays null while loading fails, so each call
     * retries.
     */
    private Class serviceStateClass;

    private boolean ensureServiceStateClass() {
        if (serviceStateClass == null) {
            final ReflectionHelper reflection = new ReflectionHelper(null, null);
            serviceStateClass = reflection.loadClass("android.telephony.ServiceState");
        }
        return serviceStateClass != null;
    }

    /**
     * Reads the named field of ServiceState from target, or the static field when target is null;
     * null when the class or field cannot be read.
     */
    private Object invokeWithArgument(Object target, String fieldName) {
        Object output = null;
        if (ensureServiceStateClass()) {
            try {
                output = ReflectionHelper.getFieldValue(serviceStateClass, fieldName, target);
            } catch (Throwable x) {
                // ignored;
            }
        }
        return output;
    }

    /**
     * Looks up a no-argument ServiceState method by name; null when the class cannot be loaded.
     */
    private Object invokeNoArgument(String fieldName) {
        return ensureServiceStateClass()
                ? ReflectionHelper.getExecutable(serviceStateClass, fieldName, new Class[]{})
                : null;
    }

    /**
     * Looks up a ServiceState method by name with one parameter of the given type; null when the
     * class cannot be loaded.
     */
    private Object invokeWithParamType(String fieldName, Class paramType) {
        return ensureServiceStateClass()
                ? ReflectionHelper.getExecutable(serviceStateClass, fieldName, new Class[]{paramType})
                : null;
    }

    /**
     * Decides whether the entries can answer the queue; if so, builds one ServiceSnapshot per
     * entry, or null for an entry without state, and responds to every pending request with that
     * list. One phone is ready when any entry exists. More than one phone is ready when each slot
     * lacking a state also lacks a subscription id. Returns true when a response was sent; false
     * means keep waiting. A missing or empty list is never ready.
     */
    boolean buildResponse(ServiceRequest._ServiceComponent.Request request, Integer phoneCount,
                                  StringBuilder message) {
        boolean resp = false;

        boolean ready = false;
        // Set when a filled slot has no subscription id; when every slot is filled, such slots are
        // reported out of service.
        boolean recent = false;
        if (subscriptionStates != null && subscriptionStates.size() > 0) {
            if (phoneCount == null || phoneCount <= 1) {
                ready = true;
            } else {
                // complete: every slot has a service state;
                // ready: every slot missing a state also lacks a subscription id
                boolean complete = true;
                ready = true;
                for (Object obj : subscriptionStates) {
                    final PhoneStateCache cache = (PhoneStateCache)obj;
                    if (cache != null && cache.serviceState != null) {
                        if (cache.lastTime == null) {
                            recent = true;
                        }
                    } else {
                        complete = false;
                        if (cache == null || cache.lastTime != null) {
                            ready = false;
                        }
                    }
                }
                boolean dump;
                // Example with two slots: slot 0 (id 1, state) and slot 1 (no id, state) log ",
                // go-partly" and slot 1 becomes out of service; slot 1 with id 2 and no state logs
                // ", wait"; slot 1 with no id and no state logs ", go-with".
                if (complete) {
                    if (recent) {
                        message.append(", go-partly");
                        dump = true;
                    } else {
                        dump = false;
                    }
                } else {
                    message.append(", ");
                    message.append(ready ? "go-with" : "wait");
                    dump = true;
                    // Cleared so that when ready but incomplete, filled slots without an id are
                    // read normally instead of being forced out of service.
                    recent = false;
                }
                if (dump) {
                    message.append(':');
                    for (Object obj : subscriptionStates) {
                        final PhoneStateCache cache = (PhoneStateCache)obj;
                        if (cache == null) {
                            message.append(" null");
                            continue;
                        }
                        message.append(' ');
                        // Each slot logs its id in hex, with 'x' appended when it has no state,
                        // e.g. " 1 2x".
                        appendSubscription(message, cache.lastTime);
                        if (cache.serviceState == null) {
                            message.append('x');
                        }
                    }
                }
            }
        }
        if (ready) {
            message.append(", resp");
            // Same version source as recordCallState: the host service when attached, else the
            // device API level.
            int version = 0;
            final MdServiceComponent service = getService();
            if (service != null) {
                version = service.getHostService();
            } else {
                version = MobileDataUtils.getApiLevel();
            }

            // Fetch method version depends
            if (version >= 18) {
                if (getVoiceRegStateMethod == null) {
                    getVoiceRegStateMethod = invokeNoArgument("getVoiceRegState");
                }
                if (getDataRegStateMethod == null) {
                    getDataRegStateMethod = invokeNoArgument("getDataRegState");
                }
            }

            if (version >= 22) {
                if (getVoiceRoamingTypeMethod == null) {
                    getVoiceRoamingTypeMethod = invokeNoArgument("getVoiceRoamingType");
                }
                if (getDataRoamingTypeMethod == null) {
                    getDataRoamingTypeMethod = invokeNoArgument("getDataRoamingType");
                }
                // The constants are fetched only when at least one roaming-type getter was found.
                if (getVoiceRoamingTypeMethod != null || getDataRoamingTypeMethod != null) {
                    if (roamingTypeNotRoaming == null) {
                        roamingTypeNotRoaming = (Integer)invokeWithArgument(null,
                                "ROAMING_TYPE_NOT_ROAMING");
                        if (roamingTypeNotRoaming == null) {
                            roamingTypeNotRoaming = 0; // const ServiceState.ROAMING_TYPE_NOT_ROAMING
                        }
                    }
                    if (roamingTypeUnknown == null) {
                        roamingTypeUnknown = (Integer)invokeWithArgument(null,
                                "ROAMING_TYPE_UNKNOWN");
                        if (roamingTypeUnknown == null) {
                            roamingTypeUnknown = 1; // const ServiceState.ROAMING_TYPE_UNKNOWN
                        }
                    }
                    if (roamingTypeDomestic == null) {
                        roamingTypeDomestic = (Integer)invokeWithArgument(null,
                                "ROAMING_TYPE_DOMESTIC");
                        if (roamingTypeDomestic == null) {
                            roamingTypeDomestic = 2; // const ServiceState.ROAMING_TYPE_DOMESTIC
                        }
                    }
                    if (roamingTypeInternational == null) {
                        roamingTypeInternational = (Integer)invokeWithArgument(null,
                                "ROAMING_TYPE_INTERNATIONAL");
                        if (roamingTypeInternational == null) {
                            roamingTypeInternational = 3; // const ServiceState.ROAMING_TYPE_INTERNATIONAL
                        }
                    }
                }
            }
            if (version >= 18) {
                if (getVoiceNetworkTypeMethod == null) {
                    getVoiceNetworkTypeMethod = invokeNoArgument("getVoiceNetworkType");
                }
                if (getDataNetworkTypeMethod == null) {
                    getDataNetworkTypeMethod = invokeNoArgument("getDataNetworkType");
                }
            }

            final LinkedList results = new LinkedList();
            // Entries are visited in list order, so results[i] corresponds to
            // subscriptionStates[i].
            for (Object obj : subscriptionStates) {
                final PhoneStateCache cache = (PhoneStateCache)obj;
                final ServiceSnapshot result;
                if (cache != null && cache.serviceState != null) {
                    result = new ServiceSnapshot();
                    // The snapshot's timestamp takes the entry's lastTime, which holds the
                    // subscription id, and slot takes the entry's retryCount.
                    result.timestamp = cache.lastTime;
                    result.slot = cache.retryCount;
                    // Only a complete set with an id-less slot reaches this; that slot is reported
                    // as out of service with no other fields.
                    if (cache.lastTime == null && recent) {
                        result.regState = ServiceState.STATE_OUT_OF_SERVICE;
                    } else {
                        // networkType carries the phone type that recordCallState stored in
                        // detail.
                        result.networkType = cache.detail;

                        // Get Voice State
                        Integer voiceRegState = null;
                        if (getVoiceRegStateMethod != null) {
                            try {
                                voiceRegState =
                                        (Integer)ReflectionHelper.invokeExecutable(getVoiceRegStateMethod, cache.serviceState);
                            } catch (Throwable x) {
                                // ignored;
                            }
                        }
                        // A missing getter, or one that failed or returned null, falls back to
                        // getState().
                        if (voiceRegState == null) {
                            voiceRegState = cache.serviceState.getState();
                        }
                        result.regState = voiceRegState;
                        // cellId carries the call state that recordCallState stored.
                        result.cellId = cache.state;

                        // Extract voice roaming
                        Integer voiceRoamType = null;
                        if (getVoiceRoamingTypeMethod != null) {
                            try {
                                voiceRoamType =
                                        (Integer)ReflectionHelper.invokeExecutable(getVoiceRoamingTypeMethod, cache.serviceState);
                            } catch (Throwable x) {
                                // ignored;
                            }
                        }
                        // Without getVoiceRoamingType, getRoaming() maps to 1 or 0. Roaming with
                        // no known type therefore falls to the default branch: voiceRoaming is set and
                        // voiceRoamingDomestic stays null.
                        if (voiceRoamType == null) {
                            // Fallback when the roaming type is unavailable
                            voiceRoamType = cache.serviceState.getRoaming() ? 1 : 0;
                        }
                        // Example: type 2 sets voiceRoaming and voiceRoamingDomestic true, type 3
                        // sets voiceRoaming true and voiceRoamingDomestic false, and type 0 leaves
                        // both untouched.
                        switch (voiceRoamType) {
                            case 0: // ROAMING_TYPE_NOT_ROAMING
                                break; // Nothing changed
                            case 2: // ROAMING_TYPE_DOMESTIC
                                result.voiceRoaming = true;
                                result.voiceRoamingDomestic = Boolean.TRUE;
                                break;
                            case 3: // ROAMING_TYPE_INTERNATIONAL
                                result.voiceRoaming = true;
                                result.voiceRoamingDomestic = Boolean.FALSE;
                                break;
                            default:
                                result.voiceRoaming = true;
                                break;
                        }

                        // Extract voice network type.
                        result.name = cache.serviceState.getOperatorNumeric();
                        // stateCode stays unset when the voice network type getter is missing or
                        // fails.
                        if (getVoiceNetworkTypeMethod != null) {
                            try {
                                result.stateCode = (Integer)ReflectionHelper.invokeExecutable(
                                        getVoiceNetworkTypeMethod, cache.serviceState);
                            } catch (Throwable x) {
                                // ignored;
                            }
                        }

                        // Data registration state, falling back to the voice state
                        Integer dataRegState = voiceRegState;
                        // When getDataRegState exists its result replaces the voice state even if
                        // the call fails and leaves null; only a missing method keeps the voice
                        // state.
                        if (getDataRegStateMethod != null) {
                            dataRegState = null;
                            try {
                                dataRegState = (Integer)ReflectionHelper.invokeExecutable(
                                        getDataRegStateMethod, cache.serviceState);
                            } catch (Throwable x) {
                                // ignored;
                            }
                        }
                        result.level = dataRegState;
                        if (result.level != null) {
                            // Data roaming and label are filled in only when data is in service or
                            // emergency-only; any other state, or a null one, leaves them unset.
                            switch (result.level) {
                                case ServiceState.STATE_IN_SERVICE: // fall-through
                                case ServiceState.STATE_EMERGENCY_ONLY: {
                                    // Extract data roaming
                                    Integer dataRoamType = null;
                                    if (getDataRoamingTypeMethod != null) {
                                        try {
                                            dataRoamType = (Integer)ReflectionHelper.invokeExecutable(
                                                    getDataRoamingTypeMethod, cache.serviceState);
                                        } catch (Throwable x) {
                                            // ignored;
                                        }
                                    }
                                    // A data roaming type overrides the voice one; otherwise the
                                    // voice type, possibly the 0 or 1 fallback, decides data
                                    // roaming too. Example: voice 0 with data 3 gives dataRoaming
                                    // true and dataRoamingDomestic false while voiceRoaming is
                                    // left untouched.
                                    if (dataRoamType != null) {
                                        voiceRoamType = dataRoamType;
                                    }

                                    if (voiceRoamType != null) {
                                        switch (voiceRoamType) {
                                            case 0: // ROAMING_TYPE_NOT_ROAMING
                                                result.dataRoaming = Boolean.FALSE;
                                                break;
                                            case 2: // ROAMING_TYPE_DOMESTIC
                                                result.dataRoaming = Boolean.TRUE;
                                                result.dataRoamingDomestic = Boolean.TRUE;
                                                break;
                                            case 3: // ROAMING_TYPE_INTERNATIONAL
                                                result.dataRoaming = Boolean.TRUE;
                                                result.dataRoamingDomestic = Boolean.FALSE;
                                                break;
                                            default:
                                                result.dataRoaming = Boolean.TRUE;
                                                break;
                                        }
                                    }
                                    // label copies the operator numeric only in the in-service and
                                    // emergency-only cases.
                                    result.label = result.name;
                                }
                                break;
                                default:
                                    break;
                            }
                        }

                        // Extract data network type.
                        if (getDataNetworkTypeMethod != null) {
                            // code stays unset when the data network type getter is missing or
                            // fails; the verbose RAT fake below may still set it.
                            try {
                                result.code = (Integer)ReflectionHelper.invokeExecutable(
                                        getDataNetworkTypeMethod, cache.serviceState);
                            } catch (Throwable x) {
                                // ignored;
                            }
                        }
                    }
                    // Verbose only: persist.mdfake.op<N>_rat, with N the slot plus one (1 when the
                    // slot is null), replaces code when it parses as an integer; other values are
                    // ignored. Example: slot 1 reads op2_rat, and a value of 13 sets code to 13.
                    if (isVerbose()) {
                        final SystemPropertiesReader propsReader = new SystemPropertiesReader();
                        final Integer fakeIndex = (cache.retryCount != null) ? (cache.retryCount + 1) : 1;
                        final String fakePattern = propsReader.getString("persist.mdfake.op" + fakeIndex + "_rat");
                        if (!TextUtils.isEmpty(fakePattern)) {
                            Integer rat = null;
                            try {
                                rat = Integer.valueOf(fakePattern);
                            } catch (Throwable x) {
                                // ignored;
                            }
                            if (rat != null) {
                                final String cacheValue = String.valueOf(result.code);
                                final String fakeValue = String.valueOf(rat);
                                Log.d(getLogTag(), "[DEV] fake OP" + fakeIndex + " RAT: " +
                                        cacheValue + " -> " + fakeValue);
                                result.code = rat;
                            }
                        }
                    }
                    message.append(' ');
                    // The snapshot's text form is appended to the log.
                    message.append(result);
                } else {
                    // A null result keeps the list aligned with the slots, so a missing state
                    // shows as a null element.
                    message.append(" -");
                    result = null;
                }
                results.add(result);
            }

            // Response all related request
            if (pendingRequests != null) {
                // Every queued request receives the same results list, and the queue is left empty
                // but not null.
                while (pendingRequests.size() > 0) {
                    RequestRecord item = (RequestRecord)pendingRequests.remove(0);
                    if (item != null && item.request != null) {
                        respond(item.request, results, null);
                    }
                }
            }

            // True only when ready, even if no requests were waiting.
            resp = true;
        }

        return resp;
    }

    // Appends the subscription id in hex, '-' for none
    static void appendSubscription(StringBuilder message, Long subscriptionId) {
        if (message != null) {
            if (subscriptionId != null) {
                long value = subscriptionId;
                // Negative ids print '-' and then the hex of the magnitude, so -1 prints "-1", 26
                // prints "1a" and null prints "-"; Long.MIN_VALUE stays negative after negation
                // and prints "-8000000000000000".
                if (value < 0L) {
                    message.append('-');
                    value = -value;
                }
                message.append(Long.toHexString(value));
            } else {
                message.append('-');
            }
        }
    }

}
