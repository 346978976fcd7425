/*
 * Reads telephony facts through the platform API and reflection: the API level, airplane mode, the
 * SIM or phone slot count, static constants of classes loaded by name, and the subscription
 * service. getSubIds runs two passes over the slots, collectSubIdsBySlot and then
 * collectSubInfoIdsBySlot. Both passes share one SubIdState, so the second pass fills in and
 * checks the ids that the first pass accepted, and both append short codes to one trace string.
 * Every version check goes through getApiLevel. A lookup failure is either swallowed into a null
 * result or rethrown unchanged through rethrowUnchecked.
 */
package com.htc.telecomm;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.htc.apputil2.ApiCall;
import com.htc.apputil2.ReflectionUtil;
import com.htc.apputil2.SystemProperty;
import com.htc.apputil2.SystemSettingsReader;
import com.htc.lib3.phonecontacts.telephony.a;

import java.util.ArrayList;
import java.util.List;

public class SimSubscriptionUtils {

    /**
     * Tag used by every log call in this file.
     */
    private static final String getLogTag() {
        return "MdUtils";
    }

    /**
     * Gates the system-property overrides and the per-failure warnings below; the guarded branches
     * run only when this returns true.
     */
    private static final boolean isDebugEnabled() {
        return false;
    }

    /**
     * Every version check in this file and in SubIdState goes through here, so one override shifts
     * all of them together. For example, with debug on, property value "19" on an SDK 23 device
     * makes this return 19, and a value such as "abc" leaves 23.
     */
    public static final int getApiLevel() {
        int rev = Build.VERSION.SDK_INT;
        if (isDebugEnabled()) {
            String apiLevel = new SystemProperty().getProperty("persist.mdfake.api");
            if (!TextUtils.isEmpty(apiLevel)) {
                Integer apiLevelFk = null;
                try {
                    apiLevelFk = Integer.valueOf(apiLevel);
                } catch (Throwable e) {
                    // not a number: the real API level is kept
                }
                if (apiLevelFk != null) {
                    Log.d(getLogTag(), "[DEV] fake API level : "+rev+" -> "+String.valueOf(apiLevelFk));
                    rev = apiLevelFk.intValue();
                }
            }
        }
        return rev;
    }

    /**
     * Writes a sign and a hex magnitude rather than two's-complement hex. For example, 26 gives
     * "1a", -255 gives "-ff" and null gives a lone "-". A null builder is ignored.
     */
    static void appendHexLong(StringBuilder sb, Long lval) {
        if (sb != null) {
            if (lval != null) {
                long value = lval;
                if (value < 0) {
                    sb.append('-');
                    // Negating Long.MIN_VALUE overflows back to itself, so that value is written
                    // as "-8000000000000000".
                    value = -value;
                }
                sb.append(Long.toHexString(value));
            } else {
                sb.append('-');
            }
        }
    }

    /**
     * Returns a three-state result: TRUE when the stored setting is nonzero (for example 1), FALSE
     * when it is zero or missing, and null when reading it throws anything else.
     */
    public static Boolean isAirplaneModeOn(Context context) {
        Throwable throwable = null;
        Boolean on = null;
        try {
            int mode = new SystemSettingsReader(context).getIntForType(3, Settings.Global.AIRPLANE_MODE_ON);
            on = Boolean.valueOf( mode != 0);
        } catch (Settings.SettingNotFoundException e) {
            // A missing setting counts as off rather than unknown.
            on = Boolean.FALSE;
        } catch (Throwable e) {
            throwable = e;
        }
        // Both earlier branches set on to a non-null value, so the warning fires only when a
        // throwable was caught and is passed along with it.
        if (on == null || throwable != null) {
            Log.w(getLogTag(), "fail to get airplane mode setting", throwable);
        }
        return on;
    }

    /**
     * Returns null below API 21, or when neither count method can be found or returns a value. An
     * exception from the service lookup or from a count call is rethrown unchecked unless
     * getPhoneCount later succeeds.
     */
    public static Integer getSimCount(Context context) {
        Integer fakeCount = null;
        ReflectionUtil reflectionUtil = new ReflectionUtil(null, null);
        Throwable throwable;
        Integer simCount;
        if (getApiLevel() >= 21) {
            TelephonyManager telephonyManager;
            try {
                // "phone" is the telephony service name passed to getSystemService.
                telephonyManager = (TelephonyManager) context.getSystemService("phone");
                throwable = null;
            } catch (Throwable e) {
                telephonyManager = null;
                throwable = e;
            }
            if (telephonyManager != null) {
                simCount = null;
                // The method is looked up by name, so a platform without it yields a null
                // executable and skips straight to the fallback.
                Object getSimCount = reflectionUtil.getExecutable("android.telephony.TelephonyManager", "getSimCount", new Class[0]);
                if (getSimCount != null) {
                    try {
                        simCount = (Integer) ReflectionUtil.invokeExecutable(getSimCount, telephonyManager);
                    } catch (Throwable e) {
                        throwable = e;
                    }
                }
                if (simCount == null) {
                    // fall back to the number of phone slots
                    Object getPhoneCount = reflectionUtil.getExecutable("android.telephony.TelephonyManager", "getPhoneCount", new Class[0]);
                    if (getPhoneCount != null) {
                        try {
                            simCount = (Integer) ReflectionUtil.invokeExecutable(getPhoneCount, telephonyManager);
                            if (simCount != null) {
                                // A count from the fallback discards the error that getSimCount
                                // left, so the caller gets the count instead of an exception.
                                throwable = null;
                            }
                        } catch (Throwable e) {
                            throwable = e;
                        }
                    }
                }
            } else {
                simCount = null;
            }
        } else {
            // Below API 21 there is no lookup at all, so the result is null and nothing is thrown.
            simCount = null;
            throwable = null;
        }
        if (isDebugEnabled()) {
            String fakeValue = new SystemProperty().getProperty("persist.mdfake.nbr_sim");
            if (!TextUtils.isEmpty(fakeValue)) {
                try {
                    fakeCount = Integer.valueOf(fakeValue);
                } catch (Throwable e) {
                    // not a number: only "null" is accepted below
                }
                // A number such as "2" replaces the count, and the literal "null" forces a null
                // count; any other unparsable text leaves the real count in place.
                if (fakeCount != null || TextUtils.equals(fakeValue, "null")) {
                    Log.d(getLogTag(), "[DEV] fake number of SIM : "+String.valueOf(simCount)+" -> "+String.valueOf(fakeCount));
                    simCount = fakeCount;
                }
            }
        }
        // A throwable recorded by a lookup above is thrown as is, after the debug override, unless
        // the getPhoneCount fallback produced a count.
        if (throwable != null) {
            throw rethrowUnchecked(throwable);
        }
        return simCount;
    }

    /**
     * Reads a public static String constant from a class named at run time. Returns null when the
     * class cannot be loaded, the field is missing, or the read fails.
     */
    public static String getStaticString(String className, String fieldName) {
        ReflectionUtil reflectionUtil = new ReflectionUtil(null, null);
        Class<?> smiCls = reflectionUtil.loadClass(className);
        String fieldValue = null;
        if (smiCls != null) {
            try {
                // A field of another type makes this cast throw, and that is caught below as well,
                // so the result is null.
                fieldValue = (String) ReflectionUtil.getStaticFieldValue(smiCls, fieldName, (Object) null);
            } catch (Throwable e) {
                // The unwrapped throwable is discarded, so every failure ends as a null result.
                ReflectionUtil.unwrapThrowable(e);
            }
        }
        return fieldValue;
    }

    /**
     * Works like getStaticString for Integer constants; a field of another type or any read
     * failure gives null.
     */
    public static Integer getStaticInteger(String className, String fieldName) {
        ReflectionUtil reflectionUtil = new ReflectionUtil(null, null);
        Class<?> smiCls = reflectionUtil.loadClass(className);
        Integer fieldValue = null;
        if (smiCls != null) {
            try {
                fieldValue = (Integer) ReflectionUtil.getStaticFieldValue(smiCls, fieldName, (Object) null);
            } catch (Throwable e) {
                ReflectionUtil.unwrapThrowable(e);
            }
        }
        return fieldValue;
    }

    /**
     * Returns the subscription manager service as a plain Object, or null below API 22. A failure
     * inside getSystemService is rethrown unchanged.
     */
    public static Object getSubscriptionService(Context context) {
        Throwable throwable = null;
        Object subscriptionService = null;
        int rev = getApiLevel();
        ReflectionUtil reflectionUtil = new ReflectionUtil(null, null);
        if (rev >= 22) {
            String serviceNameField = null;
            try {
                // The constant is read reflectively because Context may not define it; a missing
                // field or a null value falls back to the literal name below.
                serviceNameField = (String) reflectionUtil.getFieldValue("android.content.Context", "TELEPHONY_SUBSCRIPTION_SERVICE", (Object) null);
            } catch (Throwable e) {
                // the default service name is used below
            }
            if (TextUtils.isEmpty(serviceNameField)) {
                serviceNameField = "telephony_subscription_service";
            }
            try {
                subscriptionService = context.getSystemService(serviceNameField);
            } catch (Throwable e2) {
                throwable = e2;
            }
        }
        if (throwable != null) {
            throw rethrowUnchecked(throwable);
        }
        return subscriptionService;
    }

    /**
     * First pass: asks SubscriptionManager.getSubId for each slot and stores at most one accepted
     * id per slot in the shared state. An id is rejected when another slot already holds it, when
     * getSlotId maps it to a different slot, or when it equals the placeholder id for that slot.
     * The changed flag records failures, rejections, and differences from ids already in the
     * state.
     */
    private static SubIdState collectSubIdsBySlot(Context context, SubIdState previous, int slots, StringBuilder trace) {
        SubIdState subIdState = previous;
        if (subIdState == null) {
            subIdState = new SubIdState();
        }
        int rev = getApiLevel();
        if (rev >= 21) {
            // rejected ids count as a change unless an earlier pass covered a single slot
            boolean isDualSim = previous == null || slots > 1;
            ReflectionUtil reflectionUtil = new ReflectionUtil(null, null);
            // getSubId(int) is resolved as a static method, so it is invoked with a null target.
            Object method = reflectionUtil.getExecutable("android.telephony.SubscriptionManager", "getSubId", new Class[]{Integer.TYPE});
            if (method != null) {
                // The array is created only when the state has none, so a state passed in keeps
                // the ids of the earlier pass.
                if (subIdState.subIds == null) {
                    subIdState.subIds = new Long[slots];
                }
                // The loop follows the array length, which comes from the passed-in state when it
                // already had an array, rather than from slots.
                for (int slot = 0; slot < subIdState.subIds.length; slot++) {
                    if (trace != null) {
                        trace.append(" (s");
                        trace.append(slot);
                    }
                    long[] ids = null;
                    Object objInvoke = null;
                    try {
                        objInvoke = ReflectionUtil.invokeExecutable(method, null, Integer.valueOf(slot));
                    } catch (Throwable e) {
                        if (trace != null) {
                            trace.append("eM");
                        }
                        // A failed call counts as a change even though the slot keeps whatever id
                        // it already held.
                        subIdState.changed = true;
                        if (isDebugEnabled()) {
                            Log.w(getLogTag(), "get-"+rev+" slot "+slot+" SubId failure", ReflectionUtil.unwrapThrowable(e));
                        }
                    }
                    if (objInvoke != null) {
                        // Both int[] and long[] results are accepted, and int ids are widened so
                        // the later checks compare only longs.
                        if (objInvoke instanceof int[]) {
                            int[] intIds = (int[]) objInvoke;
                            ids = new long[intIds.length];
                            for (int idni = 0; idni < intIds.length; idni++) {
                                ids[idni] = (long) intIds[idni];
                            }
                        } else if (objInvoke instanceof long[]) {
                            ids = (long[]) objInvoke;
                        } else if (trace != null) {
                            trace.append("eV");
                            subIdState.changed = true;
                            ids = null;
                        }
                    }
                    if (trace != null) {
                        trace.append(')');
                    }
                    if (ids != null && ids.length > 0) {
                        Long validId = null;
                        boolean isOk = false;
                        // The isOk check at the top of each iteration stops the loop after the
                        // first accepted id, so validId is the first id that passes, in list
                        // order.
                        for (int ni = 0; ni < ids.length; ni++) {
                            if (isOk) {
                                break;
                            }
                            Long id = Long.valueOf(ids[ni]);
                            isOk = true;
                            if (trace != null) {
                                appendHexLong(trace, id);
                            }
                            long idv = id.longValue();
                            // True means this slot already holds the same id, so the id is
                            // accepted as it stands and every later check is skipped.
                            boolean idChanged = subIdState.isSubIdAt(idv, slot);
                            if (!idChanged) {
                                // hasDuplicateSubId returns false when some other slot already
                                // holds this id, which rejects it here.
                                isOk = subIdState.hasDuplicateSubId(idv, slot, trace);
                                if (!isOk && isDualSim) {
                                    subIdState.changed = true;
                                }
                            }
                            if (!idChanged && isOk) {
                                // A null answer means no getSlotId method is available, so the id
                                // is accepted without a slot check.
                                Boolean goodSlot = subIdState.matchesSlot(idv, slot, trace);
                                if (goodSlot != null) {
                                    isOk = goodSlot.booleanValue();
                                    if (!isOk && isDualSim) {
                                        subIdState.changed = true;
                                    }
                                } else {
                                    isOk = true;
                                }
                            }
                            if (!idChanged && isOk) {
                                // placeholder ids reported for empty slots are rejected
                                boolean dummyId = false;
                                if (rev >= 22) {
                                    // With the default base of -2, the placeholder for slot 0 is
                                    // -2 and for slot 1 is -3. Matching such an id rejects it
                                    // without marking a change.
                                    Integer dsibDownCasted = getStaticInteger("android.telephony.SubscriptionManager", "DUMMY_SUBSCRIPTION_ID_BASE");
                                    if (dsibDownCasted == null) {
                                        dsibDownCasted = Integer.valueOf(-2);
                                    }
                                    dummyId = idv == ((long) (dsibDownCasted.intValue() - slot));
                                } else if (rev == 21) {
                                    // On API 21 the placeholder is -1 - slot, so it is -1 for slot
                                    // 0 and -2 for slot 1.
                                    dummyId = idv == ((long) (-1 - slot));
                                }
                                if (dummyId) {
                                    isOk = false;
                                    if (trace != null) {
                                        trace.append("eY");
                                    }
                                }
                            }
                            if (isOk) {
                                validId = id;
                            }
                            if (trace != null && ni+1 < ids.length) {
                                trace.append(':');
                            }
                        }
                        // The accepted id is merged into the shared array: an empty slot takes it,
                        // and a different stored id is replaced in the array only in the trace,
                        // but the change is flagged.
                        if (validId != null) {
                            if (subIdState.subIds[slot] == null) {
                                subIdState.subIds[slot] = validId;
                                // A state passed in means an earlier pass left this slot empty, so
                                // filling it now counts as a change.
                                if (previous != null) {
                                    subIdState.changed = true;
                                }
                            } else if (subIdState.subIds[slot].longValue() != validId.longValue()) {
                                subIdState.changed = true;
                            }
                            if (trace != null) {
                                trace.append('=');
                                appendHexLong(trace, validId);
                            }
                        } else if (subIdState.subIds[slot] != null) {
                            subIdState.changed |= isDualSim;
                        }
                    } else if (subIdState.subIds[slot] != null) {
                        subIdState.changed |= isDualSim;
                    }
                }
            } else if (trace != null) {
                trace.append(" (no SMi)");
                subIdState.changed = true;
            }
        }
        return subIdState;
    }

    /**
     * Second pass: reads the subscription records for each slot, either through
     * getActiveSubscriptionInfoForSimSlotIndex on the service (API 22 and later) or through the
     * static getSubInfoUsingSlotId. It takes the id from the record's field and applies the same
     * duplicate and slot checks as collectSubIdsBySlot before merging into the shared state.
     */
    private static SubIdState collectSubInfoIdsBySlot(Context context, SubIdState previous, int slots, StringBuilder trace) {
        SubIdState subIdState = previous;
        if (subIdState == null) {
            subIdState = new SubIdState();
        }
        int rev = getApiLevel();
        if (rev >= 21) {
            // rejected ids count as a change unless an earlier pass covered a single slot
            boolean isDualSim = previous == null || slots > 1;
            Object getter = null;
            Class getterSlot = null;
            Object target = null;
            ReflectionUtil reflectionUtil = new ReflectionUtil(null, null);
            Class<?> smiCls = null;
            if (rev >= 22) {
                smiCls = reflectionUtil.loadClass("android.telephony.SubscriptionInfo");
                if (smiCls != null) {
                    getter = reflectionUtil.getExecutable("android.telephony.SubscriptionManager", "getActiveSubscriptionInfoForSimSlotIndex", new Class[]{Integer.TYPE});
                    if (getter != null) {
                        try {
                            // The newer getter is an instance method, so it needs the service
                            // object as its target. An exception from getSubscriptionService is
                            // caught here so the pass can still try the older lookup.
                            target = getSubscriptionService(context);
                        } catch (Throwable e) {
                            // without the service the older lookup is tried
                        }
                        // Without a target, the newer getter is dropped, which sends control into
                        // the older lookup below.
                        if (target == null) {
                            getter = null;
                        } else {
                            getterSlot = smiCls;
                        }
                    }
                }
            }
            Class<?> sirCls = null;
            if (getter == null) {
                sirCls = reflectionUtil.loadClass("android.telephony.SubInfoRecord");
                if (sirCls != null) {
                    getter = reflectionUtil.getExecutable("android.telephony.SubscriptionManager", "getSubInfoUsingSlotId", new Class[]{Integer.TYPE});
                    if (getter != null) {
                        // The older getter is static, so it runs with a null target and returns a
                        // List of records.
                        getterSlot = sirCls;
                        target = null;
                    }
                }
            }
            if (getter != null) {
                if (subIdState.subIds == null) {
                    subIdState.subIds = new Long[slots];
                }
                // Unlike the first pass, this loop runs over slots, so the array length must be at
                // least slots.
                for (int slot = 0; slot < slots; slot++) {
                    if (trace != null) {
                        trace.append(" (r");
                        trace.append(slot);
                    }
                    List<?> recordList = null;
                    try {
                        Object tmp = ReflectionUtil.invokeExecutable(getter, target, Integer.valueOf(slot));
                        // The newer getter returns one record or null, so it is wrapped in a
                        // one-element list to share the loop below with the older List result.
                        if (getterSlot == smiCls) {
                            if (tmp != null) {
                                List<Object> list = new ArrayList<>();
                                list.add(tmp);
                                recordList = list;
                            }
                        } else {
                            recordList = (List<?>) tmp;
                        }
                    } catch (Throwable e) {
                        if (trace != null) {
                            trace.append("eM");
                        }
                        if (isDebugEnabled()) {
                            Log.w(getLogTag(), "get-"+rev+" slot "+slot+" SubInfo failure", ReflectionUtil.unwrapThrowable(e));
                        }
                    }
                    if (trace != null) {
                        trace.append(')');
                    }
                    int recSize = 0;
                    if (recordList != null) {
                        recSize = recordList.size();
                    }
                    if (recSize > 0) {
                        boolean isOk = false;
                        Long subId = null;
                        int recIdx = 0;
                        while (recIdx < recSize && !isOk) {
                            Long newSubId;
                            Object record = recordList.get(recIdx);
                            if (record != null) {
                                try {
                                    if (getterSlot == smiCls) {
                                        // The id is read from the record instance: the Integer
                                        // field mId on SubscriptionInfo, or the Long field subId
                                        // on SubInfoRecord.
                                        Integer intId = (Integer) ReflectionUtil.getStaticFieldValue(getterSlot, "mId", record);
                                        newSubId = intId != null ? Long.valueOf(intId.longValue()) : null;
                                    } else {
                                        newSubId = (Long) ReflectionUtil.getStaticFieldValue(getterSlot, "subId", record);
                                    }
                                    // isOk here only means the field read worked; the value itself
                                    // may still be null.
                                    isOk = true;
                                } catch (Throwable e) {
                                    if (isDebugEnabled()) {
                                        Log.w(getLogTag(), "get-"+rev+" slot "+slot+" rec "+recIdx+" SubId failure", ReflectionUtil.unwrapThrowable(e));
                                    }
                                    newSubId = null;
                                }
                            } else {
                                newSubId = null;
                            }
                            if (isOk) {
                                if (trace != null) {
                                    appendHexLong(trace, newSubId);
                                }
                            } else {
                                if (trace != null) {
                                    trace.append('_');
                                }
                                // A null record or a failed field read counts as a change, and the
                                // next record in the list is tried.
                                subIdState.changed = true;
                            }
                            boolean idChanged = false;
                            // The identity, duplicate and slot checks run only for a non-null id,
                            // so a null read value stays accepted.
                            if (isOk && newSubId != null) {
                                long idv = newSubId.longValue();
                                idChanged = subIdState.isSubIdAt(idv, slot);
                            }
                            if (!idChanged && isOk && newSubId != null) {
                                isOk = subIdState.hasDuplicateSubId(newSubId.longValue(), slot, trace);
                                if (!isOk && isDualSim) {
                                    subIdState.changed = true;
                                }
                            }
                            if (!idChanged && isOk && newSubId != null) {
                                Boolean goodSlot = subIdState.matchesSlot(newSubId.longValue(), slot, trace);
                                if (goodSlot != null) {
                                    isOk = goodSlot.booleanValue();
                                    if (!isOk && isDualSim) {
                                        subIdState.changed = true;
                                    }
                                } else {
                                    isOk = true;
                                }
                            }
                            if (isOk) {
                                subId = newSubId;
                            }
                            if (trace != null && recIdx+1 < recSize) {
                                trace.append(':');
                            }
                            recIdx++;
                        }
                        // A slot whose only accepted record carried a null id keeps its stored id,
                        // but it is flagged under the isDualSim rule.
                        if (isOk) {
                            if (subIdState.subIds[slot] == null) {
                                if (subId != null) {
                                    subIdState.subIds[slot] = subId;
                                    // Called from getSubIds, previous is always the first pass's
                                    // state, so every slot filled only by this pass marks a
                                    // change.
                                    if (previous != null) {
                                        subIdState.changed = true;
                                    }
                                }
                            } else if (subId == null) {
                                subIdState.changed |= isDualSim;
                            } else if (subIdState.subIds[slot].longValue() != subId.longValue()) {
                                subIdState.changed = true;
                            }
                            if (trace != null) {
                                trace.append('=');
                                appendHexLong(trace, subId);
                            }
                        } else if (subIdState.subIds[slot] != null) {
                            subIdState.changed |= isDualSim;
                        }
                    } else if (subIdState.subIds[slot] != null) {
                        subIdState.changed |= isDualSim;
                    }
                }
            } else if (trace != null) {
                trace.append(" (no ");
                // " (no SMs)" means a record class loaded but no getter or target was usable, and
                // " (no SIR)" means neither record class loaded.
                if (smiCls != null || sirCls != null) {
                    trace.append("SMs");
                } else {
                    trace.append("SIR");
                }
                trace.append(')');
                subIdState.changed = true;
            }
        }
        return subIdState;
    }

    /**
     * Returns one id per slot, with null where no id was accepted, or null when below API 21 or
     * when neither pass found a lookup method. The trace string is logged only when debug is
     * enabled or the passes flagged a change.
     */
    public static Long[] getSubIds(Context context, ApiCall apiCall, Integer slotCount) {
        boolean toLog = isDebugEnabled();
        boolean actionPerforming = toLog;
        StringBuilder strBuilder = new StringBuilder();
        StringBuilder trace = strBuilder;
        String actionName = null;
        if (apiCall != null) {
            actionName = apiCall.getName();
        }
        if (actionName != null && actionName.length() > 0) {
            strBuilder.append('[');
            strBuilder.append(actionName);
            strBuilder.append("] ");
        }
        strBuilder.append("subId list:");
        int rev = getApiLevel();
        int unknowCount = 1;
        Long[] resultIds = null;
        if (rev >= 21) {
            if (slotCount != null) {
                // The slot count is clamped to at least 1: null or 0 gives 1, and 2 gives 2.
                unknowCount = Math.max(1, slotCount.intValue());
            }
            SubIdState CachedIds_collectSubIdsBySlot = collectSubIdsBySlot(context, null, unknowCount, trace);
            // The second pass receives the first pass's state and fills and checks that same
            // array.
            SubIdState state_collectSubInfoIdsBySlot = collectSubInfoIdsBySlot(context, CachedIds_collectSubIdsBySlot, unknowCount, trace);
            if (state_collectSubInfoIdsBySlot != null) {
                resultIds = state_collectSubInfoIdsBySlot.subIds;
                if (state_collectSubInfoIdsBySlot.changed) {
                    actionPerforming = true;
                }
            }
        }
        if (trace != null && actionPerforming) {
            Log.d(getLogTag(), trace.toString());
        }
        return resultIds;
    }

    public static Bundle invokeCallLogBundle(boolean add2, boolean addnl, String number, Bundle args) throws NoSuchMethodException {
        // The two flags choose one of four methods on the instance from a.a(): (true, true) calls
        // b, (true, false) calls a, (false, true) calls d, and (false, false) calls c. The same
        // number and args are passed in each case.
        a callLogInst = a.a();
        return add2 ? (addnl ? callLogInst.b(number, args) : callLogInst.a(number, args)) : (addnl ? callLogInst.d(number, args) : callLogInst.c(number, args));
    }

    // Throws a checked throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // At the call sites T is inferred as RuntimeException, and the cast is erased at run time,
        // so the original throwable propagates unchanged. Because the return type is
        // RuntimeException, callers can write "throw rethrowUnchecked(t)" to end the path.
        throw (T) thrown;
    }
}
