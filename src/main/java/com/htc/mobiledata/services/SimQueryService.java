/*
 * Reads per-slot SIM details and CDMA subscription data from the platform telephony API and turns
 * them into records, change events and query responses for the mobile-data service. querySimInfo
 * and fillSimInfo prefer per-subscription TelephonyManager overloads reached through reflection,
 * trying the int-argument form, then the long-argument form, then the no-argument
 * default-subscription call. querySimInfo caches its reflected methods and static constants in
 * instance fields between calls, while fillSimInfo looks them up each time. fillSimInfo and
 * setFallbackSim both finish a ProbeRecord through applyDeviceOverrides, which in verbose mode can
 * replace the values read. The send methods post events or respond with the gathered records, and
 * the static helpers render values compactly for log lines.
 */
package com.htc.mobiledata.services;

import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.htc.apputil.DateFormatter;
import com.htc.apputil.ReflectionHelper;
import com.htc.apputil.ServiceRequest;
import com.htc.apputil.SettingsAccessor;
import com.htc.apputil.SystemPropertiesReader;
import com.htc.apputil.WorkRequest;
import com.htc.mobiledata.MobileDataFeatures;
import com.htc.mobiledata.MobileDataUtils;

import java.util.Date;
import java.util.LinkedList;

/**
 * Handles the request types in REQUEST_CLASSES; the actual work runs in the SimStatusWorker that
 * createTask hands out.
 */
public class SimQueryService extends ServiceRequest._ServiceComponent
{
    private static final Class<?>[] REQUEST_CLASSES = new Class<?>[]{ ServiceRequest._ServiceComponent.BootUpRequest.class, RqojSimQueryPerform.class };

    /**
     * Cached SUBSCRIPTION_FROM_NV constant read by reflection; it stays null until a read
     * succeeds, so a failed read is retried on the next query.
     */
    private Integer subscriptionFromNv;
    /**
     * Reflected TelephonyManager methods cached after the first successful lookup; the Long and
     * Int variants take a long or int subscription argument, the plain ones take none.
     */
    private Object cdmaMdnMethod;
    private Object cdmaMinMethod;
    private Object cdmaMdnLongMethod;
    private Object cdmaMinLongMethod;
    private Object cdmaMdnIntMethod;
    private Object cdmaMinIntMethod;
    /**
     * Cached PREFERRED_CDMA_SUBSCRIPTION constant, used as the mode whenever the settings entry is
     * missing.
     */
    private Integer preferredCdmaSubscription;
    /**
     * Setting names taken from the CDMA_SUBSCRIPTION_MODE constants of Settings.Global and
     * Settings.Secure, cached once found.
     */
    private String cdmaSubscriptionModeGlobalKey;
    private String cdmaSubscriptionModeSecureKey;

    @Override
    public String getLogTag ()
    {
        return "MdScSimQry";
    }

    @Override
    protected Class<?>[] getRequestTypes ()
    {
        return REQUEST_CLASSES;
    }

    @Override
    public WorkRequest createTask()
    {
        // Each call builds a new worker bound to this component.
        return new SimStatusWorker(this);
    }

    /**
     * Builds a ConnectionRecord with the CDMA MIN in name and the MDN in message for subscription
     * simKey, or returns null when the phone is GSM or no MIN could be read. A trace string is
     * assembled alongside and logged only when no record results. Example: phone type T and simKey
     * 26 start the trace as "phT sub1a".
     */
    final ConnectionRecord querySimInfo(ServiceRequest._ServiceComponent.Request request, TelephonyManager telephony, Long simPhase, Long simKey)
    {
        // The API level comes from the host service when one is attached, otherwise from
        // MobileDataUtils.
        MdServiceComponent service = getService();
        int apiLevel;
        if (service != null)
            apiLevel = service.getHostService();
        else
            apiLevel = MobileDataUtils.getApiLevel();

        ConnectionRecord result = null;
        Throwable cause = null;
        // Collects the phone type, the subscription in hex, which overload was tried, the first
        // four MIN characters and any exception, for the failure log.
        StringBuilder builder = new StringBuilder();
        // stays set until a CDMA MIN has been read through a per-subscription method
        boolean retrieve = true;
        // null when the phone type is unknown, false for GSM, true for CDMA
        Boolean inDebug = null;

        builder.append("ph");

        String constName = "android.telephony.TelephonyManager";
        String callName = "getCdmaMin";
        Integer phoneType = MobileDataUtils.getPhoneType(getContext(), simKey);
        if (phoneType != null)
        {
            switch (phoneType)
            {
                // GSM phones have no MIN, so every lookup is skipped and the method returns null
                // without logging anything.
                case TelephonyManager.PHONE_TYPE_GSM:
                    retrieve = false;
                    inDebug = false;
                    break;
                case TelephonyManager.PHONE_TYPE_CDMA:
                    inDebug = true;
                    break;
                default:
                    break;
            }
            builder.append(phoneType);
        }
        else
        {
            // Unknown phone type: the lookups still run, and a failure is logged.
            builder.append('-');
            retrieve = true;
            inDebug = null;
        }
        builder.append(" sub");
        appendHexLong(builder, simKey);
        ReflectionHelper reflect = new ReflectionHelper(null, null);
        if (simKey != null)
        {
            // First choice, only from API 22 on: the int-subscription overload. A call that
            // returns without throwing clears retrieve even when it returns null, so a null MIN
            // here stops the later fallbacks and the method returns null.
            if (retrieve && apiLevel >= 22)
            {
                // A failed lookup leaves the field null, so it is attempted again on every call.
                if (cdmaMinIntMethod == null)
                {
                    cdmaMinIntMethod = reflect.getExecutable(constName, callName, new Class[]{ int.class });
                }
                if (cdmaMinIntMethod != null)
                {
                    builder.append(" (");
                    builder.append(22);
                    builder.append(')');
                    String minNumber;
                    try
                    {
                        // simKey is narrowed to int for this overload.
                        minNumber = (String)(ReflectionHelper.invokeExecutable(cdmaMinIntMethod, telephony, Integer.valueOf(simKey.intValue())));
                        retrieve = false;
                        cause = null;
                    }
                    catch (Throwable ex)
                    {
                        cause = ReflectionHelper.unwrapThrowable(ex);
                        minNumber = null;
                    }

                    // Only the first four characters reach the trace, keeping the full number out
                    // of the log.
                    appendFirstDigits(builder, minNumber);

                    if (minNumber != null)
                    {
                        result = new ConnectionRecord(apiLevel);
                        result.minorCode = simKey;
                        result.majorCode = simPhase;
                        result.name = minNumber;
                    }
                    else if (cause != null)
                    {
                        builder.append(" ex: ");
                        builder.append(cause);
                    }
                }
                // The MDN is fetched only once a record exists; an MDN failure keeps the record
                // and only updates cause, which then goes unlogged because a record was produced.
                if (result != null)
                {
                    if (cdmaMdnIntMethod == null)
                    {
                        cdmaMdnIntMethod = reflect.getExecutable(constName, "getCdmaMdn", new Class[]{ int.class });
                    }
                    if (cdmaMdnIntMethod != null)
                    {
                        try
                        {
                            result.message = (String)(ReflectionHelper.invokeExecutable(cdmaMdnIntMethod, telephony, Integer.valueOf(simKey.intValue())));
                        }
                        catch (Throwable ex)
                        {
                            cause = ReflectionHelper.unwrapThrowable(ex);
                        }
                    }
                }
            }
            // Second choice, from API 21: the long-subscription overload, reached only when the
            // int form was missing or threw.
            if (retrieve && apiLevel >= 21)
            {
                if (cdmaMinLongMethod == null)
                {
                    cdmaMinLongMethod = reflect.getExecutable(constName, callName, new Class[]{ long.class });
                }
                if (cdmaMinLongMethod != null)
                {
                    builder.append(" (");
                    builder.append(21);
                    builder.append(')');
                    String minNumber;
                    try
                    {
                        minNumber = (String)(ReflectionHelper.invokeExecutable(cdmaMinLongMethod, telephony, Long.valueOf(simKey.longValue())));
                        retrieve = false;
                    }
                    catch (Throwable ex)
                    {
                        cause = ReflectionHelper.unwrapThrowable(ex);
                        minNumber = null;
                    }

                    appendFirstDigits(builder, minNumber);

                    if (minNumber != null)
                    {
                        result = new ConnectionRecord(apiLevel);
                        result.minorCode = simKey;
                        result.majorCode = simPhase;
                        result.name = minNumber;
                    }
                    else if (cause != null)
                    {
                        builder.append(" ex: ");
                        builder.append(cause);
                    }
                }
                if (result != null)
                {
                    if (cdmaMdnLongMethod == null)
                    {
                        cdmaMdnLongMethod = reflect.getExecutable(constName, "getCdmaMdn", new Class[]{ long.class });
                    }
                    if (cdmaMdnLongMethod != null)
                    {
                        try
                        {
                            result.message = (String)(ReflectionHelper.invokeExecutable(cdmaMdnLongMethod, telephony, Long.valueOf(simKey.longValue())));
                        }
                        catch (Throwable ex)
                        {
                            cause = ReflectionHelper.unwrapThrowable(ex);
                        }
                    }
                }
            }
        }
        // Last choice: the no-argument overload for the default subscription, and the only path
        // when simKey is null. The trace shows the API level in square brackets here instead of an
        // overload number.
        if (retrieve)
        {
            if (cdmaMinMethod == null)
            {
                cdmaMinMethod = reflect.getExecutable(constName, callName, new Class[0]);
            }
            if (cdmaMinMethod != null)
            {
                builder.append(" [");
                builder.append(apiLevel);
                builder.append(']');
                String minNumber;
                try
                {
                    minNumber = (String)(ReflectionHelper.invokeExecutable(cdmaMinMethod, telephony));
                }
                catch (Throwable ex)
                {
                    cause = ReflectionHelper.unwrapThrowable(ex);
                    minNumber = null;
                }

                appendFirstDigits(builder, minNumber);

                if (minNumber != null)
                {
                    result = new ConnectionRecord(apiLevel);
                    result.minorCode = simKey;
                    result.majorCode = simPhase;
                    result.name = minNumber;
                }
                else if (cause != null)
                {
                    builder.append(" ex: ");
                    builder.append(cause);
                }
            }
            if (result != null)
            {
                if (cdmaMdnMethod == null)
                {
                    cdmaMdnMethod = reflect.getExecutable(constName, "getCdmaMdn", new Class[0]);
                }
                if (cdmaMdnMethod != null)
                {
                    try
                    {
                        result.message = (String)(ReflectionHelper.invokeExecutable(cdmaMdnMethod, telephony));
                    }
                    catch (Throwable ex)
                    {
                        cause = ReflectionHelper.unwrapThrowable(ex);
                    }
                }
            }
        }

        // With a record in hand, subId and enabled are filled from the CDMA subscription mode
        // setting.
        if (result != null)
        {
            SettingsAccessor settings = null;
            try
            {
                // If the accessor cannot be built, subId and enabled are not assigned here.
                settings = new SettingsAccessor(getContext());
            }
            catch (Throwable ex)
            {
                // settings stay unavailable
            }
            if (settings != null)
            {
                Integer globalValue = null;
                if (preferredCdmaSubscription == null)
                {
                    preferredCdmaSubscription = MobileDataUtils.readStaticInteger(
                        "com.android.internal.telephony.cdma.CdmaSubscriptionSourceManager",
                        "PREFERRED_CDMA_SUBSCRIPTION"
                    );
                }
                result.subId = preferredCdmaSubscription;
                // globalValue is always null at this point, so only the API check matters;
                // Settings.Global exists from API 17.
                if (globalValue == null && apiLevel >= 17)
                {
                    if (cdmaSubscriptionModeGlobalKey == null)
                    {
                        cdmaSubscriptionModeGlobalKey = MobileDataUtils.readStaticString(
                            "android.provider.Settings$Global",
                            "CDMA_SUBSCRIPTION_MODE"
                        );
                    }
                    if (cdmaSubscriptionModeGlobalKey != null)
                    {
                        try
                        {
                            // 3: Settings.Global
                            globalValue = settings.getIntOrThrow(
                                3,
                                cdmaSubscriptionModeGlobalKey
                            );
                        }
                        catch (Settings.SettingNotFoundException ex)
                        {
                            // A missing setting counts as the preferred default subscription mode.
                            globalValue = preferredCdmaSubscription;
                        }
                        catch (Throwable ex)
                        {
                            // not retrieved from Settings.Global
                        }
                    }
                }
                // Settings.Secure is consulted when Global gave nothing: below API 17, when the
                // key name could not be read, or on an error other than a missing setting.
                if (globalValue == null)
                {
                    if (cdmaSubscriptionModeSecureKey == null)
                    {
                        cdmaSubscriptionModeSecureKey = MobileDataUtils.readStaticString(
                            "android.provider.Settings$Secure",
                            "CDMA_SUBSCRIPTION_MODE"
                        );
                    }
                    if (cdmaSubscriptionModeSecureKey != null)
                    {
                        try
                        {
                            // 2: Settings.Secure
                            globalValue = settings.getIntOrThrow(
                                2,
                                cdmaSubscriptionModeSecureKey
                            );
                        }
                        catch (Settings.SettingNotFoundException ex)
                        {
                            globalValue = preferredCdmaSubscription;
                        }
                        catch (Throwable ex)
                        {
                            // not read from Settings.Secure
                        }
                    }
                }
                // Replaces the default stored above; subId ends as null when neither settings
                // store produced a value.
                result.subId = globalValue;
                if (globalValue != null)
                {
                    if (subscriptionFromNv == null)
                    {
                        subscriptionFromNv = MobileDataUtils.readStaticInteger(
                            "com.android.internal.telephony.cdma.CdmaSubscriptionSourceManager",
                            "SUBSCRIPTION_FROM_NV"
                        );
                    }
                    // enabled is true only when the mode equals SUBSCRIPTION_FROM_NV, e.g. 1
                    // against 1 gives true and 0 against 1 gives false; if the constant cannot be
                    // read, enabled is not assigned.
                    if (subscriptionFromNv != null)
                        result.enabled = (globalValue.intValue() == subscriptionFromNv.intValue());
                }
            }
        }
        else if (inDebug == null || inDebug)
        {
            // Written together with the last cause seen, which may be null if every lookup was
            // missing rather than failing.
            logDebug(request, builder.toString(), cause);
        }

        return result;
    }

    /**
     * Fills sim for slot index and subscription id, using the default-subscription
     * TelephonyManager calls when id is null and reflective per-subscription overloads otherwise.
     * Each property is read on its own, so a failure leaves that field unchanged and the rest
     * still run; cause keeps only the last failure. Returns the caller's exception when one is
     * passed, so the earliest error along a chain wins, otherwise that last cause.
     */
    final Throwable fillSimInfo(ServiceRequest._ServiceComponent.Request request, int apiLevel, TelephonyManager telephony, int index, Long id, ProbeRecord sim, Throwable exception)
    {
        // Taken before any query so startElapsed marks when probing began.
        long factoryTime = SystemClock.elapsedRealtime();
        Throwable cause = null;
        ReflectionHelper reflect = new ReflectionHelper(null, null);
        // per-subscription TelephonyManager methods are looked up from API 21 on
        boolean retrieve = (apiLevel >= 21);

        // sim.imsi receives the SIM serial number. Below API 21 with a non-null id nothing is
        // read, so the field keeps its prior value.
        if (id == null)
        {
            try
            {
                sim.imsi = telephony.getSimSerialNumber();
            }
            catch (Throwable ex)
            {
                // Direct calls store the exception as thrown; the reflective calls below unwrap it
                // first.
                cause = ex;
            }
        }
        else if (retrieve)
        {
            // repeat stays set when the int overload is absent or throws, which sends control on
            // to the long overload.
            boolean repeat = true;
            if (apiLevel >= 22)
            {
                try
                {
                    Object callable = reflect.getExecutable(
                        "android.telephony.TelephonyManager",
                        "getSimSerialNumber",
                        new Class[]{ int.class }
                    );
                    if (callable != null)
                    {
                        sim.imsi = (String)(ReflectionHelper.invokeExecutable(callable, telephony, Integer.valueOf(id.intValue())));
                        repeat = false;
                    }
                }
                catch (Throwable ex)
                {
                    cause = ReflectionHelper.unwrapThrowable(ex);
                }
            }
            if (repeat)
            {
                try
                {
                    Object callable = reflect.getExecutable(
                        "android.telephony.TelephonyManager",
                        "getSimSerialNumber",
                        new Class[]{ long.class }
                    );
                    if (callable != null)
                        sim.imsi = (String)(ReflectionHelper.invokeExecutable(callable, telephony, Long.valueOf(id.longValue())));
                }
                catch (Throwable ex)
                {
                    cause = ReflectionHelper.unwrapThrowable(ex);
                }
            }
        }

        // Set only when getSubscriberId returned without throwing, even with null; it gates the
        // operator lookup below.
        boolean imsiRead = false;
        if (id == null)
        {
            try
            {
                // sim.iccid receives the subscriber ID.
                sim.iccid = telephony.getSubscriberId();
                imsiRead = true;
            }
            catch (Throwable ex)
            {
                cause = ex;
            }
        }
        else if (retrieve)
        {
            boolean repeat = true;
            if (apiLevel >= 22)
            {
                try
                {
                    Object callable = reflect.getExecutable(
                        "android.telephony.TelephonyManager",
                        "getSubscriberId",
                        new Class[]{ int.class }
                    );
                    if (callable != null)
                    {
                        sim.iccid = (String)(ReflectionHelper.invokeExecutable(callable, telephony, Integer.valueOf(id.intValue())));
                        imsiRead = true;
                        repeat = false;
                    }
                }
                catch (Throwable ex)
                {
                    cause = ReflectionHelper.unwrapThrowable(ex);
                }
            }
            if (repeat)
            {
                try
                {
                    Object callable = reflect.getExecutable(
                        "android.telephony.TelephonyManager",
                        "getSubscriberId",
                        new Class[]{ long.class }
                    );
                    if (callable != null)
                    {
                        sim.iccid = (String)(ReflectionHelper.invokeExecutable(callable, telephony, Long.valueOf(id.longValue())));
                        imsiRead = true;
                    }
                }
                catch (Throwable ex)
                {
                    cause = ReflectionHelper.unwrapThrowable(ex);
                }
            }
        }

        if (id == null)
        {
            try
            {
                // The SIM state value is stored in retryCount as a long.
                sim.retryCount = (long)(telephony.getSimState());
            }
            catch (Throwable ex)
            {
                cause = ReflectionHelper.unwrapThrowable(ex);
            }
        }
        else if (retrieve)
        {
            try
            {
                // Only the int overload is tried, and it receives the slot index, not the
                // subscription id.
                Object callable = reflect.getExecutable(
                    "android.telephony.TelephonyManager",
                    "getSimState",
                    new Class[]{ int.class }
                );
                if (callable != null)
                {
                    Integer state = (Integer)(ReflectionHelper.invokeExecutable(callable, telephony, Integer.valueOf(index)));
                    // A null result leaves retryCount unchanged instead of unboxing null.
                    if (state != null)
                        sim.retryCount = state.longValue();
                }
            }
            catch (Throwable ex)
            {
                cause = ReflectionHelper.unwrapThrowable(ex);
            }
        }

        if (id == null)
        {
            try
            {
                sim.state = telephony.hasIccCard();
            }
            catch (Throwable ex)
            {
                cause = ex;
            }
        }
        else if (retrieve)
        {
            boolean repeat = true;
            if (apiLevel >= 22)
            {
                try
                {
                    // hasIccCard is also queried by slot index; the long fallback widens that same
                    // index.
                    Object callable = reflect.getExecutable(
                        "android.telephony.TelephonyManager",
                        "hasIccCard",
                        new Class[]{ int.class }
                    );
                    if (callable != null)
                    {
                        sim.state = (Boolean)(ReflectionHelper.invokeExecutable(callable, telephony, Integer.valueOf(index)));
                        repeat = false;
                    }
                }
                catch (Throwable ex)
                {
                    cause = ReflectionHelper.unwrapThrowable(ex);
                }
            }
            if (repeat)
            {
                try
                {
                    Object callable = reflect.getExecutable(
                        "android.telephony.TelephonyManager",
                        "hasIccCard",
                        new Class[]{ long.class }
                    );
                    if (callable != null)
                        sim.state = (Boolean)(ReflectionHelper.invokeExecutable(callable, telephony, Long.valueOf(index)));
                }
                catch (Throwable ex)
                {
                    cause = ReflectionHelper.unwrapThrowable(ex);
                }
            }
        }

        // The operator is read only after a subscriber-ID read that did not throw; extra becomes
        // null when this lookup fails.
        if (imsiRead)
        {
            String operator = null;
            if (id == null)
            {
                try
                {
                    operator = telephony.getSimOperator();
                }
                catch (Throwable ex)
                {
                    cause = ex;
                }
            }
            else if (retrieve)
            {
                boolean repeat = true;
                if (apiLevel >= 22)
                {
                    try
                    {
                        Object callable = reflect.getExecutable(
                            "android.telephony.TelephonyManager",
                            "getSimOperator",
                            new Class[]{ int.class }
                        );
                        if (callable != null)
                        {
                            operator = (String)(ReflectionHelper.invokeExecutable(callable, telephony, Integer.valueOf(id.intValue())));
                            repeat = false;
                        }
                    }
                    catch (Throwable ex)
                    {
                        cause = ReflectionHelper.unwrapThrowable(ex);
                    }
                }
                if (repeat)
                {
                    try
                    {
                        Object callable = reflect.getExecutable(
                            "android.telephony.TelephonyManager",
                            "getSimOperator",
                            new Class[]{ long.class }
                        );
                        if (callable != null)
                            operator = (String)(ReflectionHelper.invokeExecutable(callable, telephony, Long.valueOf(id.longValue())));
                    }
                    catch (Throwable ex)
                    {
                        cause = ReflectionHelper.unwrapThrowable(ex);
                    }
                }
            }
            sim.extra = operator;
        }

        // Set before the overrides run, so any forced values are the ones the checks below see.
        sim.majorCode = (long) index;
        applyDeviceOverrides(index, id, sim);

        // A record is logged at debug level when it has either identifier and its state fields
        // agree: no card flag, card flag false, no state, or state 1.
        boolean matchExtra = (!TextUtils.isEmpty(sim.imsi) || !TextUtils.isEmpty(sim.iccid));
        boolean matchState = (sim.state == null || !sim.state || sim.retryCount == null);
        // Evaluated only when matchState is false, which requires retryCount to be non-null, so
        // the unboxing cannot meet null.
        matchState = matchState || (sim.retryCount.intValue() == 1);
        boolean matchOk = (matchExtra && matchState);

        if (matchOk)
        {
            StringBuilder builder = new StringBuilder();
            describeRequest(builder, request);
            builder.append(" SIM ").append(sim);
            Log.d(getLogTag(), builder.toString(), cause);
        }

        // Classification with state 1 as the no-card value: card flag false with state 1 reaches
        // the final else and is stamped; flag true with any state other than 1 is a present SIM;
        // mixed cases such as true with 1 or false with 5 only warn. A null card flag acts as true
        // when the state is not 1 and as false when it is.
        if (sim.retryCount != null)
        {
            if ((sim.state != null && sim.state) || sim.retryCount.intValue() != 1)
            {
                if ((sim.state != null && !sim.state) || sim.retryCount.intValue() == 1)
                {
                    // Suppressed when the record was already written at debug level above.
                    if (!matchOk && (isLoggingEnabled() || isVerbose()))
                    {
                        StringBuilder builder = new StringBuilder();
                        describeRequest(builder, request);
                        builder.append(" incorrect SIM ").append(sim);
                        Log.w(getLogTag(), builder.toString(), cause);
                    }
                }
                else
                {
                    // SIM present
                    if (!sim.isIncomplete())
                    {
                        // Only a complete record is stamped, while minorCode is set either way.
                        sim.timestamp = new Date();
                        sim.startElapsed = factoryTime;
                        DateFormatter factory = new DateFormatter(null);
                        sim.info = factory.format(sim.timestamp);
                    }
                    // minorCode carries the subscription id only for a present SIM.
                    sim.minorCode = id;
                }
            }
            else
            {
                // no SIM card
                sim.timestamp = new Date();
                // A missing card is stamped whether or not the record is complete.
                sim.startElapsed = factoryTime;
                DateFormatter factory = new DateFormatter(null);
                sim.info = factory.format(sim.timestamp);
            }
        }

        return (exception != null) ? exception : cause;
    }

    /**
     * Marks the slot as holding no card (state 1, card flag false) with a fresh timestamp, without
     * querying the telephony service. Overrides run last, so the development properties can still
     * present it as a SIM.
     */
    void setFallbackSim(int index, Long id, ProbeRecord sim)
    {
        long factoryTime = SystemClock.elapsedRealtime();

        sim.retryCount = 1L;
        sim.state = false;
        sim.majorCode = (long) index;
        sim.timestamp = new Date();
        sim.startElapsed = factoryTime;
        DateFormatter factory = new DateFormatter(null);
        sim.info = factory.format(sim.timestamp);

        applyDeviceOverrides(index, id, sim);
    }

    /**
     * In verbose mode only, replaces fields from system properties named persist.mdfake.sim plus
     * the one-based slot number and a suffix; index 0 reads persist.mdfake.sim1_iccid, _imsi,
     * _state and _exist. An empty or absent property leaves the field alone, and the literal text
     * null clears it. Each replacement is logged with the old value shortened.
     */
    private void applyDeviceOverrides(int index, Long id, ProbeRecord sim)
    {
        if (isVerbose())
        {
            SystemPropertiesReader props = new SystemPropertiesReader();
            String prefix = "persist.mdfake.sim";
            // The _iccid property replaces sim.imsi, the field filled from the SIM serial number.
            String iccid = props.getString(prefix + (index + 1) + "_iccid");
            if (!TextUtils.isEmpty(iccid))
            {
                if (TextUtils.equals(iccid, "null"))
                    iccid = null;
                StringBuilder builder = new StringBuilder();
                builder.append("[DEV] fake ICCID").append(index + 1).append(": ");
                // Only the last three characters of the old value are logged.
                appendLastDigits(builder, sim.imsi);
                builder.append(" -> ").append(iccid);
                Log.d(getLogTag(), builder.toString());
                sim.imsi = iccid;
            }
            String imsi = props.getString(prefix + (index + 1) + "_imsi");
            if (!TextUtils.isEmpty(imsi))
            {
                if (TextUtils.equals(imsi, "null"))
                    imsi = null;
                StringBuilder builder = new StringBuilder();
                builder.append("[DEV] fake IMSI").append(index + 1).append(": ");
                // The old value is shown cut to at most its first seven characters.
                appendMaskedImsi(builder, sim.iccid, null);
                builder.append(" -> ").append(imsi);
                Log.d(getLogTag(), builder.toString());
                // The _imsi property replaces sim.iccid, the field filled from the subscriber ID;
                // extra is cleared because it was read alongside the replaced value.
                sim.iccid = imsi;
                sim.extra = null;
            }
            String digits = props.getString(prefix + (index + 1) + "_state");
            if (!TextUtils.isEmpty(digits))
            {
                Long state = null;
                try
                {
                    // Any text Long.valueOf accepts, such as 5, replaces retryCount; other text
                    // leaves it as is.
                    state = Long.valueOf(digits);
                }
                catch (Throwable ex)
                {
                    // unparsable value is ignored
                }
                if (state != null)
                {
                    String original = String.valueOf(sim.retryCount);
                    String replaced = String.valueOf(state);
                    Log.d(getLogTag(), "[DEV] fake SIM" + (index + 1) + " state: " + original + " -> " + replaced);
                    sim.retryCount = state;
                }
            }
            digits = props.getString(prefix + (index + 1) + "_exist");
            if (!TextUtils.isEmpty(digits))
            {
                Boolean exist = null;
                // Only 1 and 0 map to true and false; any other non-empty text sets the card flag
                // to null.
                if (TextUtils.equals(digits, "1"))
                    exist = true;
                else if (TextUtils.equals(digits, "0"))
                    exist = false;
                String original = String.valueOf(sim.state);
                String replaced = String.valueOf(exist);
                Log.d(getLogTag(), "[DEV] fake SIM" + (index + 1) + " existed: " + original + " -> " + replaced);
                sim.state = exist;
            }
        }
    }

    /**
     * Returns false for null, false for false when strictMode is set, and true otherwise; the
     * double negation below equals strictMode.
     */
    boolean isFlagAllowed(Boolean flag)
    {
        boolean result = true;

        if (flag != null)
        {
            if (flag == false)
            {
                if (!(!strictMode))
                    result = false;
            }
        }
        else
            result = false;

        return result;
    }

    boolean cdmaEnabled;
    /**
     * Read by isFlagAllowed: when set, an explicit false flag is rejected.
     */
    boolean strictMode;

    LinkedList queuedEntries;

    /**
     * Derives the event name from the request name plus the optional action suffix, e.g. name X
     * with action Y gives XY, and posts three SIM-change request objects in a fixed order before
     * notifying the host service. A fourth is posted only when cpaFeature is enabled.
     */
    final void sendSimChangeEvents(ServiceRequest._ServiceComponent.Request cause, String action, String path, Boolean countChanged, Long keyChanged, Date dateChanged, Long idChanged,
        Boolean ready, Long oldKey, Date oldDate, Long oldId)
    {
        String actionName = cause.getName();
        if (action != null)
            actionName = actionName.concat(action);
        post(new RqojBootWarningSIM(actionName));

        post(new RqojMobileDataSimChange(actionName));

        post(new RqojOmaCpSimChange(actionName));

        MdServiceComponent service = getService();
        if (service != null)
            service.notifyHost();

        if (MobileDataFeatures.cpaFeature.isEnabled())
        {
            post(new RqojKDDISimChange(actionName));
        }
    }

    /**
     * Posts one multi-slot change event named after the request, carrying state as simReady, which
     * may be null.
     */
    void sendMultiSlotChange(ServiceRequest._ServiceComponent.Request cause, Boolean state)
    {
        RqojMultiSlotSimChange event = new RqojMultiSlotSimChange(cause.getName());
        event.simReady = state;
        this.post(event);
    }

    /**
     * Responds with a two-slot array. Index 0 holds TimedInfo built from ProbeRecords, and index 1
     * holds QueryInfo built from the other entries. Empty lists and a null queue are sent as
     * null.
     */
    void sendSimResults(ServiceRequest._ServiceComponent.Request cause, LinkedList<ServiceRecord> queued)
    {
        LinkedList<QueryInfo> registered = null;
        LinkedList<TimedInfo> captured = null;

        // Every non-null entry that is not a ProbeRecord is cast to ConnectionRecord, so the queue
        // may hold only these two kinds; null entries are skipped.
        if (queued != null)
        {
            captured = new LinkedList<TimedInfo>();
            registered = new LinkedList<QueryInfo>();
            for (int index = 0; index < queued.size() ; index++)
            {
                ServiceRecord entry = queued.get(index);
                if (entry != null)
                {
                    if (entry instanceof ProbeRecord)
                    {
                        // Fields are copied under other names: minorCode to startTime, majorCode
                        // to endTime, retryCount to slotId, imsi to apnType, iccid to apnName,
                        // extra to apnProtocol.
                        TimedInfo status = new TimedInfo();
                        status.startTime = entry.minorCode;
                        status.endTime = entry.majorCode;
                        status.enabled = ((ProbeRecord)(entry)).state;
                        status.slotId = ((ProbeRecord)(entry)).retryCount;
                        status.apnType = ((ProbeRecord)(entry)).imsi;
                        status.apnName = ((ProbeRecord)(entry)).iccid;
                        status.apnProtocol = ((ProbeRecord)(entry)).extra;
                        status.lastUpdate = entry.timestamp;
                        status.lastElapsed = entry.startElapsed;
                        captured.add(status);
                    }
                    else
                    {
                        QueryInfo record = new QueryInfo();
                        record.enabled = ((ConnectionRecord)(entry)).enabled;
                        record.slotId = entry.minorCode;
                        record.simId = entry.majorCode;
                        record.apnName = entry.message;
                        record.apnType = ((ConnectionRecord)(entry)).name;
                        record.apnReason = ((ConnectionRecord)(entry)).label;
                        registered.add(record);
                    }
                }
            }
            if (captured.size() <= 0)
                captured = null;
            if (registered.size() <= 0)
                registered = null;
        }

        Object[] content = new Object[2];
        content[0] = captured;
        content[1] = registered;

        respond(cause, content, null);
    }

    /**
     * Null-aware comparison: two nulls are equal, null against a value is not, and two values
     * compare by longValue, avoiding a reference comparison of boxed Longs with ==.
     */
    static boolean equalLongs(Long valueA, Long valueB)
    {
        boolean result = true;

        if (valueA != null)
            result = (valueB != null && valueA.longValue() == valueB.longValue());
        else
            result = !(valueB != null);

        return result;
    }

    /**
     * Writes a sign and the magnitude, or '-' for null, so -42 prints as -42. For
     * Integer.MIN_VALUE the negation overflows and stays negative, giving '-' followed by
     * -2147483648.
     */
    static void appendInteger(StringBuilder builder, Integer value)
    {
        if (builder != null)
            {
                if (value != null)
                {
                    int file = value;
                    if (value < 0)
                    {
                        builder.append('-');
                        file = -file;
                    }
                    builder.append(file);
                }
                else
                    builder.append('-');
            }
    }

    /**
     * Hex with an explicit sign: 26 gives 1a, -255 gives -ff, null gives '-'. Negating first keeps
     * toHexString from printing the two's-complement form; Long.MIN_VALUE negates to itself and
     * prints as - followed by 8000000000000000.
     */
    static void appendHexLong(StringBuilder builder, Long value)
    {
        if (builder != null)
        {
            if (value != null)
            {
                long file = value;
                if (value < 0)
                {
                    builder.append('-');
                    file = -file;
                }
                builder.append(Long.toHexString(file));
            }
            else
                builder.append('-');
        }
    }

    /**
     * Prints '-' when value equals the sentinel testValue, e.g. 3 against 3 prints -, 4 against 3
     * prints 4.
     */
    private static void appendIfDifferent(StringBuilder builder, int value, int testValue)
    {
        if (value == testValue)
            builder.append('-');
        else
            builder.append(value);
    }

    /**
     * One character per value: 1, 0, or - for null.
     */
    static void appendBoolean(StringBuilder builder, Boolean value)
    {
        builder.append((value != null) ? (value.booleanValue() ? '1' : '0') : '-');
    }

    /**
     * Shows at most the first seven characters, with a dot after the preferred prefix when imsi
     * starts with it. Example: 123456789 with preferred 123 gives 123.4567; without a preferred
     * prefix it gives 1234567. (dot last). An empty imsi appends nothing, and null appends the
     * text null.
     */
    static void appendMaskedImsi(StringBuilder builder, String imsi, String preferred)
    {
        if (imsi != null)
        {
            int mask = 7;
            int limit = Math.min(mask, imsi.length());
            int offset = limit;
            if (!TextUtils.isEmpty(preferred))
            {
                if (imsi.startsWith(preferred))
                    offset = Math.min(preferred.length(), offset);
            }
            if (offset > 0)
            {
                builder.append(imsi.substring(0, offset));
                builder.append('.');
            }
            if (limit > offset)
                builder.append(imsi.substring(offset, limit));
        }
        else
            builder.append((String)null);
    }

    /**
     * Keeps the last three characters: 12345 gives 345, 12 stays 12, and null appends the text
     * null.
     */
    static void appendLastDigits(StringBuilder builder, String value)
    {
        if (value != null)
        {
            int limit = 3;
            int start = value.length() - limit;
            builder.append(value.substring(Math.max(0, start)));
        }
        else
            builder.append((String)null);
    }

    /**
     * Keeps the first four characters: 123456 gives 1234, shorter values are appended whole, and
     * null appends the text null.
     */
    static void appendFirstDigits(StringBuilder builder, String value)
    {
        if (value != null)
        {
            int limit = 4;
            int end = limit;
            builder.append(value.substring(0, Math.min(end, value.length())));
        }
        else
            builder.append((String)null);
    }
}
