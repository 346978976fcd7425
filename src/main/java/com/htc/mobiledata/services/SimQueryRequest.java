/*
 * Collects the state of each SIM slot for a service request and returns it as a list of account
 * objects. queryAccounts loops over the given slot IDs and calls queryAccountForSlot, which joins
 * querySimInfo (ICCID, IMSI, operator, group ID, card presence, SIM state) with queryCdmaInfo
 * (CDMA MIN and MDN plus the subscription-mode setting). Each telephony read prefers a
 * per-subscription overload found through reflection and falls back to the plain TelephonyManager
 * call. In verbose mode applyFakeSimProperties can then override the values from system properties
 * before the log text is appended. Reflected handles and looked-up names are cached in instance
 * fields, and getHostService must run before any handle lookup so telephonyClass is set.
 */
package com.htc.mobiledata.services;

import android.content.Context;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.htc.apputil.ReflectionHelper;
import com.htc.apputil.ServiceRequest;
import com.htc.apputil.SettingsAccessor;
import com.htc.apputil.SystemPropertiesReader;
import com.htc.apputil.WorkRequest;
import com.htc.mobiledata.MobileDataUtils;

import java.util.Date;
import java.util.LinkedList;

/**
 * Generic SIM query request.
 */
public class SimQueryRequest extends ServiceRequest._ServiceComponent {

    /**
     * The request types this component handles, returned by getRequestTypes; it holds a single
     * entry.
     */
    private static final Class<?>[] requiredClasses = new Class<?>[] { RqojSimQueryPerform2.class };
    /**
     * Set when a slot could not be read cleanly: a telephony call threw, queryAccountForSlot
     * returned null, or a slot was given a placeholder instead of a query. Nothing in this class
     * clears it, so it stays set across later calls.
     */
    boolean hadFailure;
    /**
     * Cleared by queryAccounts before each querySimInfo round and set by querySimInfo when any of
     * its reads threw, even if a fallback call then succeeded. queryCdmaInfo does not touch it.
     */
    private boolean reflectionFailed;
    /**
     * Loaded once by getHostService; every getExecutable lookup below searches this class, so a
     * null here leaves the cached handles unresolved.
     */
    private Class telephonyClass;

    @Override
    public String getLogTag() {
        return "MdScSimQry";
    }

    @Override
    protected Class<?>[] getRequestTypes() {
        return requiredClasses;
    }

    @Override
    public WorkRequest createTask() {
        return new SimQueryTask(this);
    }

    /**
     * Returns one list holding the accounts of every slot in order, or null when no slot yielded
     * any. For each entry: null queries the default SIM at slot 0 only, with no platform ID, and
     * gives later slots a placeholder. A negative ID gives a placeholder. A lone ID is passed as
     * subId with no platform ID. Otherwise the ID is used for both subId and platformSlotId.
     * Example: {7, 9} queries slot 0 with platform ID 7 and slot 1 with 9. {null, null} queries
     * slot 0 by default calls and marks slot 1 " <null1:null>".
     */
    LinkedList queryAccounts(ServiceRequest._ServiceComponent.Request request, int currentApiLevel,
            TelephonyManager telephonyManager, Long[] slotIds, StringBuilder logRecord) {
        LinkedList testAccounts = null;
        if (slotIds != null) {
            for (int slot = 0; slot < slotIds.length; slot++) {
                LinkedList accounts = null;
                boolean tryReflection = true;
                StringBuilder sim = new StringBuilder();
                Long simId = slotIds[slot];
                if (slotIds[slot] == null) {
                    // No sub ID given: query the default SIM, through slot #0 only.
                    if (slot > 0) {
                        tryReflection = false;
                    }
                    simId = null;
                } else if (slotIds[slot] < 0) {
                    // Negative IDs are never queried; buildDefaultAccounts supplies an absent,
                    // disabled SIM entry for them below.
                    tryReflection = false;
                } else if (slotIds.length == 1) {
                    // With only one entry the platform ID is dropped, so the ICCID, IMSI, operator
                    // and group ID reads skip the per-subscription overloads. Slot 0 is still
                    // passed, so hasIccCard and getSimState can use their slot overloads.
                    simId = null;
                }
                if (tryReflection) {
                    // Reset here so that the flag read below reflects only this slot's
                    // querySimInfo round.
                    reflectionFailed = false;
                    accounts = queryAccountForSlot(request, currentApiLevel, telephonyManager, slot,
                            slotIds[slot], simId, sim);
                    if (accounts != null) {
                        // A list was returned, but a call that threw during it still counts as a
                        // failure.
                        hadFailure |= reflectionFailed;
                    } else {
                        // Adds a marker such as " <fail1:12>" for slot 1 with ID 12 to this slot's
                        // log text.
                        sim.append(" <fail").append(slot).append(':')
                                .append(slotIds[slot]).append('>');
                        hadFailure = true;
                    }
                } else {
                    // Placeholder path: no telephony call is made for this slot, and the marker
                    // below records slot and ID, e.g. " <null2:-1>".
                    accounts = buildDefaultAccounts(currentApiLevel, slot, slotIds[slot]);
                    sim.append(" <null").append(slot).append(':').append(slotIds[slot])
                            .append('>');
                    hadFailure = true;
                }
                // The text built for this slot is passed as prepare; it reaches logRecord only
                // when no developer override changed a value, otherwise the updated accounts are
                // written instead.
                accounts = applyFakeSimProperties(accounts, slot, slotIds[slot],
                        sim.toString(), logRecord);
                if (accounts != null) {
                    if (testAccounts == null) {
                        // The first non-null list becomes the result, and the lists of later slots
                        // are appended into that same object.
                        testAccounts = accounts;
                    } else {
                        testAccounts.addAll(accounts);
                    }
                }
            }
        } else {
            // No SIM slots given: query a single round only.
            reflectionFailed = false;
            StringBuilder sim = new StringBuilder();
            // With no slot list, slot, subId and platform ID are all null, so every read uses only
            // the no-argument TelephonyManager calls or their reflected no-argument forms.
            testAccounts = applyFakeSimProperties(queryAccountForSlot(request,
                    currentApiLevel, telephonyManager, null, null, null, sim),
                    null, null, sim.toString(), logRecord);
            hadFailure |= reflectionFailed;
        }
        // The verbose dump relies on each account's toString; an empty result is logged as " no
        // accounts".
        if (isVerbose()) {
            StringBuilder sb = new StringBuilder();
            sb.append("[DEV]");
            if (testAccounts != null) {
                sb.append(" accounts:");
                for (Object acct : testAccounts) {
                    sb.append(' ').append(acct);
                }
            } else {
                sb.append(" no accounts");
            }
            Log.d(getLogTag(), sb.toString());
        }
        return testAccounts;
    }

    /**
     * Builds the placeholder used for skipped slots: a one-element list with a TimedStateInfo that
     * marks the SIM absent and disabled, stamped with the current wall-clock and elapsed times. No
     * telephony call is made.
     */
    private LinkedList buildDefaultAccounts(int currentApiLevel, Integer slot,//NOSONAR
            Long subId) {
        LinkedList accounts = new LinkedList();
        TimedStateInfo timedState = new TimedStateInfo(currentApiLevel);
        timedState.subId = subId;
        timedState.slot = slot;
        // slotId holds a SIM state constant here, the same meaning querySimInfo gives it.
        timedState.slotId = TelephonyManager.SIM_STATE_ABSENT;
        timedState.enabled = Boolean.FALSE;
        timedState.lastUpdate = new Date();
        timedState.lastElapsed = SystemClock.elapsedRealtime();
        accounts.add(timedState);
        return accounts;
    }

    /**
     * Queries one slot and returns a list with the TimedStateInfo first and, when it carries data,
     * the ExtendedStateInfo second. The list is null only when querySimInfo returns null. When sb
     * is given, each part's toString is appended after the markers queryCdmaInfo writes.
     */
    private LinkedList queryAccountForSlot(ServiceRequest._ServiceComponent.Request request, int currentApiLevel,//NOSONAR
            TelephonyManager telephonyManager, Integer slot, Long subId,
            Long platformSlotId, StringBuilder sb) {
        TimedStateInfo timedState = querySimInfo(request, currentApiLevel, telephonyManager, slot, subId,
                platformSlotId);
        if (sb != null) {
            sb.append(' ').append(timedState);
        }
        ExtendedStateInfo extState = queryCdmaInfo(currentApiLevel, telephonyManager, slot, subId,
                platformSlotId, sb);
        if (extState != null) {
            // An extended entry whose five text fields are all empty is dropped, so a slot without
            // MIN or MDN yields a one-element list.
            if (TextUtils.isEmpty(extState.apnName)
                    && TextUtils.isEmpty(extState.apnType)
                    && TextUtils.isEmpty(extState.imsi)
                    && TextUtils.isEmpty(extState.mccMnc)
                    && TextUtils.isEmpty(extState.note)) {
                extState = null;
            } else if (sb != null) {
                sb.append(' ').append(extState);
            }
        }
        LinkedList accounts = null;
        if (timedState != null) {
            accounts = new LinkedList();
            accounts.add(timedState);
            if (extState != null) {
                accounts.add(extState);
            }
        }
        return accounts;
    }

    /**
     * Resolves the TelephonyManager class once through ReflectionHelper and keeps it for later
     * lookups. Both query methods call it before they look up any handle.
     */
    private void getHostService() {
        if (telephonyClass == null) {
            telephonyClass = new ReflectionHelper(null, null).loadClass("android.telephony.TelephonyManager");
        }
    }

    /**
     * Cached reflective handles. Each is looked up on first need and reused; a lookup that
     * returned null is repeated on the next query, since only a null field triggers it.
     */
    private Object simSerialIntMethod; // getSimSerialNumber(int)
    private Object simSerialLongMethod; // getSimSerialNumber(long)

    private Object subscriberIdIntMethod; // getSubscriberId(int)
    private Object subscriberIdLongMethod; // getSubscriberId(long)

    private Object simOperatorIntMethod; // getSimOperator(int)
    private Object simOperatorLongMethod; // getSimOperator(long)

    private Object groupIdLevel1IntMethod; // getGroupIdLevel1(int)
    private Object groupIdLevel1LongMethod; // getGroupIdLevel1(long)
    private Object groupIdLevel1NoArgMethod; // getGroupIdLevel1(void)

    private Object hasIccCardIntMethod; // hasIccCard(int)
    private Object hasIccCardLongMethod; // hasIccCard(long)

    private Object simStateIntMethod; // getSimState(int)

    private static String[] imsiPropertyKeys = new String[] {
            "slot1_gsm_imsi", "slot1_cdma_imsi", "slot2_gsm_imsi", "slot2_cdma_imsi" };

    /**
     * Fills a TimedStateInfo for one slot from six reads in fixed order: getSimSerialNumber into
     * apnName, getSubscriberId into imsi, getSimOperator into mccMnc, getGroupIdLevel1 into note,
     * hasIccCard into enabled and getSimState into slotId. Each read tries the int overload from
     * API 22, then the long overload from API 21, then the no-argument form. Only the last error
     * is kept. It returns the object it creates even when every read failed, and logs a warning
     * when the combined result looks inconsistent.
     */
    private TimedStateInfo querySimInfo(ServiceRequest._ServiceComponent.Request request, int currentApiLevel,//NOSONAR
            TelephonyManager telephonyManager, Integer slot, Long subId, Long platformSlotId) {
        Throwable thrown = null;
        TimedStateInfo resp = new TimedStateInfo(currentApiLevel);
        resp.subId = subId;
        resp.slot = slot;
        getHostService();

        // tryNoArg stays true until a call returns without throwing; each later stage resets it
        // before starting.
        boolean tryNoArg = true;
        // The per-subscription overloads need a platform ID and API 21. Example: API 21 with
        // platform ID 3 skips the int overload, calls getSimSerialNumber(3L), and falls back to
        // the no-argument call only if that handle is missing or throws.
        if ((platformSlotId != null) && (currentApiLevel >= 21)) {
            if (currentApiLevel >= 22) {
                if (simSerialIntMethod == null) {
                    simSerialIntMethod = ReflectionHelper.getExecutable(telephonyClass, "getSimSerialNumber", new Class[] { int.class });
                }
                if (simSerialIntMethod != null) {
                    try {
                        resp.apnName = (String) ReflectionHelper.invokeExecutable(simSerialIntMethod,
                                telephonyManager, Integer.valueOf(platformSlotId.intValue()));
                        // A call that returns, even with null, ends the fallback chain for this
                        // value.
                        tryNoArg = false;
                    } catch (Throwable tx) {
                        thrown = ReflectionHelper.unwrapThrowable(tx);
                    }
                }
            }
            if (tryNoArg) {
                if (simSerialLongMethod == null) {
                    simSerialLongMethod = ReflectionHelper.getExecutable(telephonyClass, "getSimSerialNumber", new Class[] { long.class });
                }
                if (simSerialLongMethod != null) {
                    try {
                        resp.apnName = (String) ReflectionHelper.invokeExecutable(simSerialLongMethod,
                                telephonyManager, Long.valueOf(platformSlotId.longValue()));
                        tryNoArg = false;
                    } catch (Throwable tx) {
                        thrown = ReflectionHelper.unwrapThrowable(tx);
                    }
                }
            }
        }
        if (tryNoArg) {
            try {
                resp.apnName = telephonyManager.getSimSerialNumber();
            } catch (Throwable tx) {
                thrown = tx;
            }
        }

        // The IMSI stage starts over from the int overload, independent of which ICCID call
        // succeeded.
        tryNoArg = true;
        if ((platformSlotId != null) && (currentApiLevel >= 21)) {
            if (currentApiLevel >= 22) {
                if (subscriberIdIntMethod == null) {
                    subscriberIdIntMethod = ReflectionHelper.getExecutable(telephonyClass, "getSubscriberId", new Class[] { int.class });
                }
                if (subscriberIdIntMethod != null) {
                    try {
                        resp.imsi = (String) ReflectionHelper.invokeExecutable(subscriberIdIntMethod,
                                telephonyManager, Integer.valueOf(platformSlotId.intValue()));
                        tryNoArg = false;
                    } catch (Throwable tx) {
                        thrown = ReflectionHelper.unwrapThrowable(tx);
                    }
                }
            }
            if (tryNoArg) {
                if (subscriberIdLongMethod == null) {
                    subscriberIdLongMethod = ReflectionHelper.getExecutable(telephonyClass, "getSubscriberId", new Class[] { long.class });
                }
                if (subscriberIdLongMethod != null) {
                    try {
                        resp.imsi = (String) ReflectionHelper.invokeExecutable(subscriberIdLongMethod,
                                telephonyManager, Long.valueOf(platformSlotId.longValue()));
                        tryNoArg = false;
                    } catch (Throwable tx) {
                        thrown = ReflectionHelper.unwrapThrowable(tx);
                    }
                }
            }
        }
        if (tryNoArg) {
            try {
                resp.imsi = telephonyManager.getSubscriberId();
                // Clearing the flag here matters: the operator stage below runs only when some
                // subscriber ID call returned.
                tryNoArg = false;
            } catch (Throwable tx) {
                thrown = tx;
            }
        }

        // The SIM operator is queried only when some subscriber ID call returned without throwing.
        // Otherwise mccMnc (the SIM operator) stays null.
        if (!tryNoArg) {
            tryNoArg = true;
            if ((platformSlotId != null) && (currentApiLevel >= 21)) {
                if (currentApiLevel >= 22) {
                    if (simOperatorIntMethod == null) {
                        simOperatorIntMethod = ReflectionHelper.getExecutable(telephonyClass, "getSimOperator", new Class[] { int.class });
                    }
                    if (simOperatorIntMethod != null) {
                        try {
                            resp.mccMnc = (String) ReflectionHelper.invokeExecutable(simOperatorIntMethod,
                                    telephonyManager, Integer.valueOf(platformSlotId.intValue()));
                            tryNoArg = false;
                        } catch (Throwable tx) {
                            thrown = ReflectionHelper.unwrapThrowable(tx);
                        }
                    }
                }
                if (tryNoArg) {
                    if (simOperatorLongMethod == null) {
                        simOperatorLongMethod = ReflectionHelper.getExecutable(telephonyClass, "getSimOperator", new Class[] { long.class });
                    }
                    if (simOperatorLongMethod != null) {
                        try {
                            resp.mccMnc = (String) ReflectionHelper.invokeExecutable(simOperatorLongMethod,
                                    telephonyManager, Long.valueOf(platformSlotId.longValue()));
                            tryNoArg = false;
                        } catch (Throwable tx) {
                            thrown = ReflectionHelper.unwrapThrowable(tx);
                        }
                    }
                }
            }
            if (tryNoArg) {
                try {
                    resp.mccMnc = telephonyManager.getSimOperator();
                    tryNoArg = false;
                } catch (Throwable tx) {
                    thrown = tx;
                }
            }
        }

        // The group ID stage starts over; its result goes into note.
        tryNoArg = true;
        if ((platformSlotId != null) && (currentApiLevel >= 21)) {
            if (currentApiLevel >= 22) {
                if (groupIdLevel1IntMethod == null) {
                    groupIdLevel1IntMethod = ReflectionHelper.getExecutable(telephonyClass, "getGroupIdLevel1", new Class[] { int.class });
                }
                if (groupIdLevel1IntMethod != null) {
                    try {
                        resp.note = (String) ReflectionHelper.invokeExecutable(groupIdLevel1IntMethod,
                                telephonyManager, Integer.valueOf(platformSlotId.intValue()));
                        tryNoArg = false;
                    } catch (Throwable tx) {
                        thrown = ReflectionHelper.unwrapThrowable(tx);
                    }
                }
            }
            if (tryNoArg) {
                if (groupIdLevel1LongMethod == null) {
                    groupIdLevel1LongMethod = ReflectionHelper.getExecutable(telephonyClass, "getGroupIdLevel1", new Class[] { long.class });
                }
                if (groupIdLevel1LongMethod != null) {
                    try {
                        resp.note = (String) ReflectionHelper.invokeExecutable(groupIdLevel1LongMethod,
                                telephonyManager, Long.valueOf(platformSlotId.longValue()));
                        tryNoArg = false;
                    } catch (Throwable tx) {
                        thrown = ReflectionHelper.unwrapThrowable(tx);
                    }
                }
            }
        }
        // The no-argument getGroupIdLevel1 is reached only through reflection and only from API
        // 18. Below that, note (the group ID level 1) stays null unless an overload above succeeded.
        if (tryNoArg && (currentApiLevel >= 18)) {
            if (groupIdLevel1NoArgMethod == null) {
                groupIdLevel1NoArgMethod = ReflectionHelper.getExecutable(telephonyClass, "getGroupIdLevel1", new Class[0]);
            }
            if (groupIdLevel1NoArgMethod != null) {
                try {
                    resp.note = (String) ReflectionHelper.invokeExecutable(groupIdLevel1NoArgMethod,
                            telephonyManager);
                    tryNoArg = false;
                } catch (Throwable tx) {
                    thrown = ReflectionHelper.unwrapThrowable(tx);
                }
            }
        }

        // Card presence and SIM state are keyed by slot rather than platform ID, so they still use
        // slot overloads when queryAccounts dropped the platform ID for a single-slot list.
        tryNoArg = true;
        if ((slot != null) && (currentApiLevel >= 21)) {
            if (currentApiLevel >= 22) {
                if (hasIccCardIntMethod == null) {
                    hasIccCardIntMethod = ReflectionHelper.getExecutable(telephonyClass, "hasIccCard", new Class[] { int.class });
                }
                if (hasIccCardIntMethod != null) {
                    try {
                        // The reflected result is cast to Boolean; a null return leaves enabled
                        // null, which the classification below treats as unknown.
                        resp.enabled = (Boolean) ReflectionHelper.invokeExecutable(hasIccCardIntMethod,
                                telephonyManager, Integer.valueOf(slot.intValue()));
                        tryNoArg = false;
                    } catch (Throwable tx) {
                        thrown = ReflectionHelper.unwrapThrowable(tx);
                    }
                }
            }
            if (tryNoArg) {
                if (hasIccCardLongMethod == null) {
                    hasIccCardLongMethod = ReflectionHelper.getExecutable(telephonyClass, "hasIccCard", new Class[] { long.class });
                }
                if (hasIccCardLongMethod != null) {
                    try {
                        resp.enabled = (Boolean) ReflectionHelper.invokeExecutable(hasIccCardLongMethod,
                                telephonyManager, Long.valueOf(slot.longValue()));
                        tryNoArg = false;
                    } catch (Throwable tx) {
                        thrown = ReflectionHelper.unwrapThrowable(tx);
                    }
                }
            }
        }
        if (tryNoArg) {
            try {
                resp.enabled = telephonyManager.hasIccCard();
                tryNoArg = false;
            } catch (Throwable tx) {
                thrown = tx;
            }
        }

        tryNoArg = true;
        // getSimState is tried only with an int slot argument from API 21; there is no long
        // variant here.
        if ((slot != null) && (currentApiLevel >= 21)) {
            if (simStateIntMethod == null) {
                simStateIntMethod = ReflectionHelper.getExecutable(telephonyClass, "getSimState", new Class[] { int.class });
            }
            if (simStateIntMethod != null) {
                try {
                    // slotId receives the SIM state constant, not a slot number.
                    resp.slotId = (Integer) ReflectionHelper.invokeExecutable(simStateIntMethod,
                            telephonyManager, Integer.valueOf(slot.intValue()));
                    tryNoArg = false;
                } catch (Throwable tx) {
                    thrown = ReflectionHelper.unwrapThrowable(tx);
                }
            }
        }
        if (tryNoArg) {
            try {
                resp.slotId = telephonyManager.getSimState();
                tryNoArg = false;
            } catch (Throwable tx) {
                thrown = tx;
            }
        }

        // Any failed stage marks the round as failed, even when a later fallback filled the value,
        // because thrown is never cleared in this method.
        if (thrown != null) {
            reflectionFailed = true;
        }
        // Both wall-clock time and elapsed time since boot are recorded for the entry.
        resp.lastUpdate = new Date();
        resp.lastElapsed = SystemClock.elapsedRealtime();

        // Classifies the result. With a state, a reported card or a state other than absent and
        // unknown counts as vital and present only if enabled is not false and the state is not
        // absent. An absent or unknown state with no card is vital but not present. Example:
        // enabled TRUE with SIM_STATE_ABSENT sets neither flag and is logged. Without a state, a
        // known enabled value is vital, and enabled null or true counts as present.
        boolean anyVital = false;
        boolean existTrue = false;
        if (resp.slotId != null) {
            int simState = resp.slotId.intValue();
            if (((resp.enabled != null) && resp.enabled.booleanValue())
                    || ((simState != TelephonyManager.SIM_STATE_ABSENT) && (simState != TelephonyManager.SIM_STATE_UNKNOWN))) {
                if (((resp.enabled == null) || resp.enabled.booleanValue())
                        && (simState != TelephonyManager.SIM_STATE_ABSENT)) {
                    anyVital = true;
                    existTrue = true;
                }
            } else {
                anyVital = true;
            }
        } else {
            if (resp.enabled != null) {
                anyVital = true;
            }
            if ((resp.enabled == null) || resp.enabled.booleanValue()) {
                existTrue = true;
            }
        }
        // A present card without ICCID and IMSI counts as not vital
        if (anyVital && existTrue
                && TextUtils.isEmpty(resp.apnName)
                && TextUtils.isEmpty(resp.imsi)) {
            anyVital = false;
        }
        // The warning is written only when logging or verbose output is on, and it carries the
        // last error's stack trace.
        if (!anyVital && (isLoggingEnabled() || isVerbose())) {
            StringBuilder sb = new StringBuilder();
            describeRequest(sb, request);
            sb.append(" SIM check ");
            if (resp == null) {
                appendInteger(sb, slot);
                sb.append('.');
                appendLongHex(sb, subId);
                if (!equalLongValues(subId, platformSlotId)) {
                    sb.append('x');
                    appendLongHex(sb, platformSlotId);
                }
            } else if (!equalLongValues(subId, platformSlotId)) {
                // The platform ID is printed in hex only when it differs from subId; a null
                // platform ID prints as "-".
                appendLongHex(sb, platformSlotId);
            }
            sb.append(": ").append(resp);
            Log.w(getLogTag(), sb.toString(), thrown);
        }
        return resp;
    }

    /**
     * CDMA handles, cached and retried on null the same way as the SIM handles above.
     */
    private Object cdmaMinIntMethod; // getCdmaMin(int)
    private Object cdmaMdnIntMethod; // getCdmaMdn(int)
    private Object cdmaMinLongMethod; // getCdmaMin(long)
    private Object cdmaMdnLongMethod; // getCdmaMdn(long)
    private Object cdmaMinCachedMethod; // getCdmaMin(void)
    private Object cdmaMdnCachedMethod; // getCdmaMdn(void)
    /**
     * Holds the value of PREFERRED_CDMA_SUBSCRIPTION, read once by name and used as the fallback
     * when the mode setting is missing.
     */
    private Integer cdmaSubscriptionCachedMethod;
    /**
     * Holds the value of SUBSCRIPTION_FROM_NV, read once by name and copied into each result's
     * slotIndex.
     */
    private Integer cdmaSubscriptionFromNv;
    /**
     * Settings key names read once from Settings.Global and Settings.Secure; a null name skips
     * that scope.
     */
    private String globalCdmaMode;
    private String secureCdmaMode;

    /**
     * Creates the extended entry for a slot and fills slotIndex and simCount from the two
     * constants. Only for slot null or 0 does it also set subId and read the CDMA subscription
     * mode into slotCount, trying the global scope first from API 17, then the secure scope. A
     * missing setting yields the preferred-subscription constant; any other error leaves the value
     * unset and moves on to the next scope. Other slots get only the constants.
     */
    private ExtendedStateInfo readCdmaSubscriptionInfo(int currentApiLevel, Context ctx,//NOSONAR
            Integer slot, Long subId) {
        Integer queriedCdmaMode = null;
        ExtendedStateInfo extState = new ExtendedStateInfo();
        extState.slot = slot;
        // A null result from readStaticInteger leaves the field null, so the read is repeated on
        // the next call.
        if (cdmaSubscriptionFromNv == null) {
            cdmaSubscriptionFromNv = MobileDataUtils.readStaticInteger(
                    "com.android.internal.telephony.cdma.CdmaSubscriptionSourceManager", "SUBSCRIPTION_FROM_NV");
        }
        extState.slotIndex = cdmaSubscriptionFromNv;
        if (cdmaSubscriptionCachedMethod == null) {
            cdmaSubscriptionCachedMethod = MobileDataUtils.readStaticInteger(
                    "com.android.internal.telephony.cdma.CdmaSubscriptionSourceManager", "PREFERRED_CDMA_SUBSCRIPTION");
        }
        extState.simCount = cdmaSubscriptionCachedMethod;
        if ((slot == null) || (slot.intValue() == 0)) {
            extState.subId = subId;
            SettingsAccessor settings = null;
            try {
                // If the accessor cannot be built, no setting is read and slotCount stays unset.
                settings = new SettingsAccessor(ctx);
            } catch (Throwable tx) {
                // settings are not accessible
            }
            if (settings != null) {
                // scope 3 = global settings, 2 = secure settings
                if ((queriedCdmaMode == null) && (currentApiLevel >= 17)) {
                    if (globalCdmaMode == null) {
                        globalCdmaMode = MobileDataUtils.readStaticString(
                                "android.provider.Settings$Global", "CDMA_SUBSCRIPTION_MODE");
                    }
                    if (globalCdmaMode != null) {
                        try {
                            queriedCdmaMode = settings.getIntOrThrow(3, globalCdmaMode);
                        } catch (Settings.SettingNotFoundException snx) {
                            // Falling back to the constant makes queriedCdmaMode non-null, so the
                            // secure scope below is skipped.
                            queriedCdmaMode = cdmaSubscriptionCachedMethod;
                        } catch (Throwable tx) {
                        }
                    }
                }
                // Reached below API 17, when the global key name was not found, or when the global
                // read threw something other than SettingNotFoundException.
                if (queriedCdmaMode == null) {
                    if (secureCdmaMode == null) {
                        secureCdmaMode = MobileDataUtils.readStaticString(
                                "android.provider.Settings$Secure", "CDMA_SUBSCRIPTION_MODE");
                    }
                    if (secureCdmaMode != null) {
                        try {
                            queriedCdmaMode = settings.getIntOrThrow(2, secureCdmaMode);
                        } catch (Settings.SettingNotFoundException snx) {
                            queriedCdmaMode = cdmaSubscriptionCachedMethod;
                        } catch (Throwable tx) {
                        }
                    }
                }
                // slotCount (the setting value) stays unset when neither settings scope yields a
                // value.
                if (queriedCdmaMode != null) {
                    extState.slotCount = queriedCdmaMode;
                }
            }
        }
        return extState;
    }

    /**
     * Reads MIN and MDN with the same fallback order as querySimInfo: the int overload from API
     * 22, the long overload from API 21, then the no-argument call at any level. The MIN is stored
     * in apnName. The MDN is read only with the overload whose MIN call returned without
     * throwing, even if that MIN was empty. sb collects a marker for each overload tried, such as
     * " (22mi)", plus the MIN's first four characters.
     */
    private ExtendedStateInfo queryCdmaInfo(int currentApiLevel, TelephonyManager telephonyManager,//NOSONAR
            Integer slot, Long subId, Long slotPlatform, StringBuilder sb) {
        // The subscription-mode data is gathered first, so the result carries it even when every
        // MIN call fails.
        ExtendedStateInfo extState = readCdmaSubscriptionInfo(currentApiLevel,//
                getContext(), slot, subId);
        Throwable thrown = null;
        String cdmaMin = null;

        boolean tryNoArg = true;
        getHostService();
        if (slotPlatform != null) {
            if (currentApiLevel >= 22) {
                if (cdmaMinIntMethod == null) {
                    cdmaMinIntMethod = ReflectionHelper.getExecutable(telephonyClass, "getCdmaMin", new Class[] { int.class });
                }
                if (cdmaMinIntMethod != null) {
                    sb.append(" (").append(22).append("mi)");
                    try {
                        cdmaMin = (String) ReflectionHelper.invokeExecutable(cdmaMinIntMethod, telephonyManager, Integer.valueOf(slotPlatform.intValue()));
                        tryNoArg = false;
                        // A successful int call clears any earlier error, so no " ex:" text is
                        // logged for it.
                        thrown = null;
                    } catch (Throwable tx) {
                        thrown = ReflectionHelper.unwrapThrowable(tx);
                    }
                    appendFirstFourChars(sb, cdmaMin);
                    if (!TextUtils.isEmpty(cdmaMin)) {
                        extState.apnName = cdmaMin;
                    } else if (thrown != null) {
                        sb.append(" ex: ").append(thrown);
                    }
                }
                // The MDN is read only after the MIN call returned; an MDN error replaces thrown
                // but does not change which overload is used.
                if (!tryNoArg) {
                    if (cdmaMdnIntMethod == null) {
                        cdmaMdnIntMethod = ReflectionHelper.getExecutable(telephonyClass, "getCdmaMdn", new Class[] { int.class });
                    }
                    if (cdmaMdnIntMethod != null) {
                        try {
                            extState.note = (String) ReflectionHelper.invokeExecutable(cdmaMdnIntMethod, telephonyManager, Integer.valueOf(slotPlatform.intValue()));
                        } catch (Throwable tx) {
                            thrown = ReflectionHelper.unwrapThrowable(tx);
                        }
                    }
                }
            }
            // Reached when the int handle is missing, threw, or the API level is below 22.
            if (tryNoArg && (currentApiLevel >= 21)) {
                if (cdmaMinLongMethod == null) {
                    cdmaMinLongMethod = ReflectionHelper.getExecutable(telephonyClass, "getCdmaMin", new Class[] { long.class });
                }
                if (cdmaMinLongMethod != null) {
                    sb.append(" (").append(21).append("mi)");
                    try {
                        cdmaMin = (String) ReflectionHelper.invokeExecutable(cdmaMinLongMethod, telephonyManager, Long.valueOf(slotPlatform.longValue()));
                        tryNoArg = false;
                    } catch (Throwable tx) {
                        thrown = ReflectionHelper.unwrapThrowable(tx);
                        cdmaMin = null;
                    }
                    appendFirstFourChars(sb, cdmaMin);
                    if (!TextUtils.isEmpty(cdmaMin)) {
                        extState.apnName = cdmaMin;
                    } else if (thrown != null) {
                        sb.append(" ex: ").append(thrown);
                    }
                }
                if (!tryNoArg) {
                    if (cdmaMdnLongMethod == null) {
                        cdmaMdnLongMethod = ReflectionHelper.getExecutable(telephonyClass, "getCdmaMdn", new Class[] { long.class });
                    }
                    if (cdmaMdnLongMethod != null) {
                        try {
                            extState.note = (String) ReflectionHelper.invokeExecutable(cdmaMdnLongMethod, telephonyManager, Long.valueOf(slotPlatform.longValue()));
                        } catch (Throwable tx) {
                            thrown = ReflectionHelper.unwrapThrowable(tx);
                        }
                    }
                }
            }
        }
        if (tryNoArg) {
            if (cdmaMinCachedMethod == null) {
                cdmaMinCachedMethod = ReflectionHelper.getExecutable(telephonyClass, "getCdmaMin", new Class[0]);
            }
            if (cdmaMinCachedMethod != null) {
                // The no-argument attempt is marked with the current API level in brackets, e.g. "
                // [19mi]", unlike the fixed numbers used for the overloads.
                sb.append(" [").append(currentApiLevel).append("mi]");
                try {
                    cdmaMin = (String) ReflectionHelper.invokeExecutable(cdmaMinCachedMethod, telephonyManager);
                    tryNoArg = false;
                } catch (Throwable tx) {
                    thrown = ReflectionHelper.unwrapThrowable(tx);
                    cdmaMin = null;
                }
                appendFirstFourChars(sb, cdmaMin);
                if (!TextUtils.isEmpty(cdmaMin)) {
                    extState.apnName = cdmaMin;
                } else if (thrown != null) {
                    sb.append(" ex: ").append(thrown);
                }
            }
            if (!tryNoArg) {
                if (cdmaMdnCachedMethod == null) {
                    cdmaMdnCachedMethod = ReflectionHelper.getExecutable(telephonyClass, "getCdmaMdn", new Class[0]);
                }
                if (cdmaMdnCachedMethod != null) {
                    try {
                        extState.note = (String) ReflectionHelper.invokeExecutable(cdmaMdnCachedMethod, telephonyManager);
                    } catch (Throwable tx) {
                        // An MDN error in this last stage is discarded: thrown is not updated and
                        // nothing is logged for it.
                        ReflectionHelper.unwrapThrowable(tx);
                    }
                }
            }
        }
        // Always a non-null entry; queryAccountForSlot discards it when all its text fields are
        // empty.
        return extState;
    }

    @SuppressWarnings("rawtypes")
    private Account findAccountOfClass(LinkedList accounts, Class clazz) {
        Account result = null;
        Account acct;
        if ((accounts != null) && (accounts.size() > 0) && (clazz != null)) {
            for (Object obj : accounts) {
                if ((result == null) && ((acct = (Account) obj) != null)) {
                    Class<?> test = acct.getClass();
                    if ((test != null) && test.isAssignableFrom(clazz)) {
                        result = acct;
                    }
                }
            }
        }
        return result;
    }

    @SuppressWarnings("rawtypes")
    private LinkedList applyFakeSimProperties(LinkedList accounts, Integer slot, Long subId, String prepare, StringBuilder sb) {
        boolean testUpdated = false, fakeCreated = false;
        if (isVerbose()) {
            // developer overrides of the SIM values, read from system properties
            int angle = 1;
            if ((slot != null) && (slot.intValue() >= 0)) {
                angle += slot.intValue();
            }
            TimedStateInfo timed = (TimedStateInfo) findAccountOfClass(accounts, TimedStateInfo.class);
            ExtendedStateInfo extended = (ExtendedStateInfo) findAccountOfClass(accounts, ExtendedStateInfo.class);

            SystemPropertiesReader sysProps = new SystemPropertiesReader();
            String sysPropText;

            // Only "1", "0" and "null" are accepted; any other text leaves enabled unchanged.
            sysPropText = sysProps.getString("persist.mdfake.sim" + angle + "_exist");
            if (!TextUtils.isEmpty(sysPropText)) {
                boolean update = true;
                Boolean faked = null;
                if (TextUtils.equals(sysPropText, "1")) {
                    faked = Boolean.TRUE;
                } else if (TextUtils.equals(sysPropText, "0")) {
                    faked = Boolean.FALSE;
                } else if (!TextUtils.equals(sysPropText, "null")) {
                    update = false;
                }
                if (update) {
                    String was = String.valueOf(timed.enabled);
                    String now = String.valueOf(faked);
                    Log.d(getLogTag(), "[DEV] fake SIM" + angle + " existed: " + was + " -> " + now);
                    timed.enabled = faked;
                    testUpdated = true;
                }
            }

            // Takes an integer SIM state or "null"; text that does not parse as an integer is
            // ignored.
            sysPropText = sysProps.getString("persist.mdfake.sim" + angle + "_state");
            if (!TextUtils.isEmpty(sysPropText)) {
                boolean update = true;
                Integer faked = null;
                if (!TextUtils.equals(sysPropText, "null")) {
                    try {
                        faked = Integer.valueOf(sysPropText);
                    } catch (Throwable tx) {
                    }
                    if (faked == null) {
                        update = false;
                    }
                }
                if (update) {
                    String was = String.valueOf(timed.slotId);
                    String now = String.valueOf(faked);
                    Log.d(getLogTag(), "[DEV] fake SIM" + angle + " state: " + was + " -> " + now);
                    timed.slotId = faked;
                    testUpdated = true;
                }
            }

            // The log shows only the last three characters of the old ICCID next to the new value.
            sysPropText = sysProps.getString("persist.mdfake.sim" + angle + "_iccid");
            if (!TextUtils.isEmpty(sysPropText)) {
                if (TextUtils.equals(sysPropText, "null")) {
                    sysPropText = null;
                }
                StringBuilder brief = new StringBuilder();
                brief.append("[DEV] fake ICCID").append(angle).append(": ");
                appendLastThreeDigits(brief, timed.apnName);
                brief.append(" -> ").append(sysPropText);
                Log.d(getLogTag(), brief.toString());
                timed.apnName = sysPropText;
                testUpdated = true;
            }

            sysPropText = sysProps.getString("persist.mdfake.sim" + angle + "_imsi");
            if (!TextUtils.isEmpty(sysPropText)) {
                if (TextUtils.equals(sysPropText, "null")) {
                    sysPropText = null;
                }
                StringBuilder brief = new StringBuilder();
                brief.append("[DEV] fake IMSI").append(angle).append(": ");
                // mccMnc is read here, before it may be overridden below, and it decides how
                // much of the IMSI is shown.
                appendMaskedImsi(brief, timed.imsi, timed.mccMnc);
                brief.append(" -> ").append(sysPropText);
                Log.d(getLogTag(), brief.toString());
                timed.imsi = sysPropText;
                testUpdated = true;
            }

            // Overrides the SIM operator value in mccMnc; the IMSI log above has already used the
            // previous value.
            sysPropText = sysProps.getString("persist.mdfake.sim" + angle + "_mccnc");
            if (!TextUtils.isEmpty(sysPropText)) {
                if (TextUtils.equals(sysPropText, "null")) {
                    sysPropText = null;
                }
                String was = timed.mccMnc;
                Log.d(getLogTag(), "[DEV] fake IMSI" + angle + ": " + was + " -> " + sysPropText);
                timed.mccMnc = sysPropText;
                testUpdated = true;
            }

            // Sets or clears the CDMA IMSI in the extended entry. Nothing happens when the value
            // already matches, or when clearing and there is no IMSI to clear. A missing entry is
            // created with fixed numbers for slotCount, slotIndex and simCount.
            sysPropText = sysProps.getString("persist.mdfake.sim" + angle + "_cdma");
            if (!TextUtils.isEmpty(sysPropText)) {
                boolean update = true;
                if (TextUtils.equals(sysPropText, "null")) {
                    sysPropText = null;
                }
                if (sysPropText != null) {
                    if ((extended != null) && TextUtils.equals(extended.imsi, sysPropText)) {
                        update = false;
                    }
                } else {
                    if ((extended == null) || TextUtils.isEmpty(extended.imsi)) {
                        update = false;
                    }
                }
                if (update) {
                    String was = String.valueOf(extended);
                    Log.d(getLogTag(), "[DEV] fake CDMA IMSI" + angle + ": " + was + " -> " + sysPropText);
                    if (sysPropText != null) {
                        if (extended == null) {
                            extended = new ExtendedStateInfo();
                            extended.subId = subId;
                            extended.slot = slot;
                            extended.slotCount = 0;
                            extended.slotIndex = 1;
                            extended.simCount = 0;
                            fakeCreated = true;
                        }
                        extended.imsi = sysPropText;
                    } else {
                        if (extended != null) {
                            extended.imsi = null;
                        }
                    }
                    testUpdated = true;
                }
            }

            // A newly created extended entry is not in the old list, so a new list is built in the
            // same order queryAccountForSlot uses: the timed entry first, then the extended one.
            if (fakeCreated) {
                accounts = new LinkedList();
                if (timed != null) {
                    accounts.add(timed);
                }
                if (extended != null) {
                    accounts.add(extended);
                }
                testUpdated = true;
            }
        }
        if (sb != null) {
            if (testUpdated) {
                if ((accounts != null) && (accounts.size() > 0)) {
                    for (Object obj : accounts) {
                        sb.append(' ').append((Account) obj);
                    }
                }
            } else if (prepare != null) {
                sb.append(prepare);
            }
        }
        return accounts;
    }

    /**
     * Null-safe comparison of two Long values: two nulls are equal and one null is not, so (5,
     * null) gives false and (null, null) gives true.
     */
    private static boolean equalLongValues(Long a, Long b) {
        boolean res = true;
        if (a != null) {
            if (b != null) {
                res = a.longValue() == b.longValue();
            } else {
                res = false;
            }
        } else if (b != null) {
            res = false;
        }
        return res;
    }

    /**
     * Appends at most the last three characters, e.g. "8901234" gives "234"; shorter text is
     * appended whole, and null appends "null".
     */
    private static void appendLastThreeDigits(StringBuilder sb, String text) {
        if (text != null) {
            final int threeDigits = 3;
            int skip = Math.max(0, text.length() - threeDigits);
            sb.append(text.substring(skip));
        } else {
            sb.append((Object) null);
        }
    }

    /**
     * Appends at most the first seven IMSI characters, with a dot after the operator prefix when
     * the IMSI starts with mccmnc. Example: IMSI "123456789012345" with mccmnc "12345" gives
     * "12345.67", and with no mccmnc gives "1234567". A null IMSI appends nothing.
     */
    private static void appendMaskedImsi(StringBuilder sb, String imsi, String mccmnc) {
        if (imsi != null) {
            final int maxHead = 7;
            int limit = Math.min(maxHead, imsi.length());
            int head = limit;
            if (!TextUtils.isEmpty(mccmnc) && imsi.startsWith(mccmnc)) {
                head = Math.min(mccmnc.length(), limit);
            }
            if (head > 0) {
                sb.append(imsi.substring(0, head));
            }
            if (limit > head) {
                if (head > 0) {
                    sb.append('.');
                }
                sb.append(imsi.substring(head, limit));
            }
        }
    }

    /**
     * Appends up to four leading characters, e.g. "ABCDEFG" gives "ABCD"; null appends nothing.
     */
    private static void appendFirstFourChars(StringBuilder sb, String text) {
        if (text != null) {
            final int fourChars = 4;
            sb.append(text.substring(0, Math.min(fourChars, text.length())));
        }
    }

    /**
     * Appends "-" for a null value and returns true, so the caller skips its numeric formatting.
     */
    private static boolean appendIfNull(StringBuilder sb, Number value) {
        boolean appended = false;
        if ((sb != null) && (value == null)) {
            sb.append('-');
            appended = true;
        }
        return appended;
    }

    /**
     * Writes a sign and then the magnitude, e.g. -3 gives "-3"; null gives "-".
     */
    private static void appendInteger(StringBuilder sb, Integer value) {
        if ((sb != null) && !appendIfNull(sb, value)) {
            int num = value.intValue();
            if (num < 0) {
                sb.append('-');
                num = -num;
            }
            sb.append(num);
        }
    }

    /**
     * Writes a minus sign and then the magnitude in hex, e.g. -255 gives "-ff" and 255 gives "ff".
     * The magnitude is taken first because Long.toHexString would otherwise print a negative value
     * as its two's-complement pattern. Null prints as "-".
     */
    private static void appendLongHex(StringBuilder sb, Long value) {
        if ((sb != null) && !appendIfNull(sb, value)) {
            long num = value.longValue();
            if (num < 0) {
                sb.append('-');
                num = -num;
            }
            sb.append(Long.toHexString(num));
        }
    }

}
