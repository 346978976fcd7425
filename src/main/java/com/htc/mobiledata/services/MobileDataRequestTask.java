/*
 * Runs one step of a mobile data on/off flow each time execute is called, choosing what to do from
 * the type of the request held in result: a data request, a user confirmation, an accepted
 * warning, a PCO status change, a reset, or the answer to a query this task posted earlier. A data
 * request starts a chain: it may post a whitelist query, whose answer posts a PCO status query or
 * a service state query, and a PCO answer posts the state query. The state query answer then
 * decides whether to apply a value, show a dialog or only notify. State that lasts between runs
 * (requestCount of open chains, the whitelist, PCO provider status and the override updater) lives
 * in the shared service component. When a value is chosen it is written through the host or
 * MobileDataUtils, follow-up requests are posted, and a log line is written when forced or when an
 * error was recorded.
 */
package com.htc.mobiledata.services;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.htc.apputil.IntentForwarder;
import com.htc.apputil.ProviderSession;
import com.htc.apputil.ServiceRequest;
import com.htc.apputil.WorkRequest;
import com.htc.ex.TelecommService;
import com.htc.mobiledata.BootUpWarningSettings;
import com.htc.mobiledata.DataSettingKey;
import com.htc.mobiledata.GenericCustomizationReader;
import com.htc.mobiledata.MobileDataFeatures;
import com.htc.mobiledata.MobileDataTurnOnSettings;
import com.htc.mobiledata.MobileDataUtils;
import com.htc.mobiledata.RetryConfig;
import com.htc.mobiledata.RoamingAreaChangeSettings;
import com.htc.mobiledata.config.ConfigUtil;
import com.htc.mobiledata.config.MobileDataConfig;
import com.htc.mobiledata.dialog.MobileOnOffDialog;
import com.htc.telecomm.parcel.TelecommRequest;

import java.util.LinkedList;

class MobileDataRequestTask extends WorkRequest {

    /**
     * Shared component that every run reads and updates: requestCount, whitelistActive, whiteList,
     * dataProvider and updater persist here between executions, and all follow-up requests are
     * posted through it.
     */
    final MobileDataRequestComponent service;

    /**
     * The component is stored as given; onFinished later resumes and detaches it, so one task
     * serves one component.
     */
    MobileDataRequestTask(MobileDataRequestComponent service) {
        super();
        this.service = service;
    }

    /**
     * Works on the request in result, not on source. newValue ends up non-null only when a branch
     * decides on a data state, and only then does the apply block below write it and post change
     * requests. sendNotify posts a lighter notification when no value was applied, and exception
     * keeps the last error for the log.
     */
    @Override
    public Object execute(WorkRequest source) {

        MdServiceComponent host = service.getService();
        StringBuilder logs = new StringBuilder();
        // Logging is forced later by most branches; otherwise a line is written only when
        // exception is non-null.
        boolean forceLog = service.isLoggingEnabled() || ServiceRequest._ServiceComponent.isVerbose();

        ProviderSession provider = null;

        int subSkuId = MobileDataConfig.getSubSkuId();

        int startId;
        StatusResult statusResult;
        Throwable exception;
        // Without a host, startId stays 0, provider stays null and no setting is read, so later
        // calls fall back to MobileDataUtils with the context.
        if (host != null) {
            // startId tags every log line and is passed to showRoamingDialog.
            startId = host.notifyHost();
            provider = host.getProvider();

            statusResult = host.getSetting(DataSettingKey.MOBILE_DATA_IN_DISPLAY, service.getLogTag());
            exception = statusResult.error;
            // A failed read drops the result, so forwardPackageUpdate and resolvePendingPackage
            // later receive null.
            if (exception != null) {
                statusResult = null;
            }
            // The updater is created lazily and only once; if construction throws, it stays null
            // and creation is tried again on the next run.
            if (MobileDataFeatures.isCdmaSubscriptionSupported() && (service.updater == null)) {
                try {
                    service.updater = new ErrorReport(host, DataSettingKey.PCO_OVERRIDE_DATA_STATE, service.getLogTag());
                }
                catch (Throwable e) {
                    // the override state stays unavailable
                }
            }
        }
        else {
            startId = 0;
            statusResult = null;
            exception = null;
        }

        boolean handleRoamingChoice = false;
        boolean sendNotify = false;
        boolean showColorDialog = false;

        // Read from the wireless settings config with false as the default; it decides whether
        // turning data off shows the custom VoLTE dialog and whether a disable resolves the
        // pending package.
        boolean isCustomDialogsNeeded = ConfigUtil.getBoolean(MobileDataConfig.getWirelessSettingsConfig(),
                "support_turnoff_mobile_data_dialog", false);

        // Only created when the home-only feature is on. Each derived request name is the result
        // name plus a digit and a dot, with digits 1 to 5 marking the kind of follow-up.
        RqojDataNumericSettingChange data2Settings = null;
        if (MobileDataFeatures.isMobileDataOnlyForHome()) {
            data2Settings = new RqojDataNumericSettingChange(result.getName() + '2' + '.');
        }

        // Null means no decision; Boolean.TRUE or FALSE is written in the apply block.
        Boolean newValue = null;

        // A new data request never sets newValue here; it either forwards its fields, starts a
        // query chain, or reports a missing setting.
        if (result instanceof RqojMobileDataRequest) {

            DataUsageEntry setting = ((RqojMobileDataRequest) result).primarySetting;

            logs.append("prepare ").append(startId);

            if (setting != null) {
                // With a named user and the home-only feature, the entry's fields are copied into
                // the secondary change request and posted at once. Clearing data2Settings keeps it
                // from being posted a second time below.
                if (data2Settings != null && setting.user != null) {
                    logs.append(" [").append(setting.user).append(']');
                    data2Settings.changeDate = setting.date;
                    data2Settings.oldValue = setting.seqNo;
                    data2Settings.newValue = setting.pid;
                    data2Settings.threshold = setting.uid;
                    data2Settings.settingName = setting.packageName;
                    data2Settings.lastValue = setting.time;
                    data2Settings.settingKey = setting.permission;
                    data2Settings.settingGroup = setting.user;
                    data2Settings.wasEnabled = setting.systemFlag;
                    service.post(data2Settings);
                    data2Settings = null;
                }
                else {
                    // requestCount counts chains that have not yet reached their state query
                    // answer; a value above zero before the increment is logged as a queue depth,
                    // for example " (q2)".
                    if (service.requestCount != 0) {
                        logs.append(" (q").append(service.requestCount).append(')');
                    }
                    service.requestCount++;

                    // The whitelist is fetched only while whitelistActive is false, and that flag
                    // is set by the first answer even if the fetch failed, so later requests skip
                    // the query.
                    if (setting.systemFlag && !service.whitelistActive) {
                        logs.append(" wl");
                        // The query carries the original request so that the next step in the
                        // chain can hand it on to the state query.
                        RqojDataEnableWhitelistQuery appQuery = new RqojDataEnableWhitelistQuery(
                                result.getName());
                        appQuery.request = result;
                        service.post(appQuery);
                    }
                    else if (MobileDataFeatures.isCdmaSubscriptionSupported()) {
                        logs.append(" pco");
                        RqojPcoStatusQuery pcoQuery = new RqojPcoStatusQuery(result.getName());
                        pcoQuery.request = result;
                        service.post(pcoQuery);
                    }
                    else {

                        // Neither whitelist nor PCO is needed, so the chain goes straight to the
                        // state query.
                        RqojServiceStateQuery query = new RqojServiceStateQuery(result.getName());
                        query.request = result;
                        service.post(query);

                        // a single pending request is logged when its state query is answered
                        if (service.requestCount == 1) {
                            // Nulling logs suppresses the final log call entirely, even when an
                            // exception is recorded.
                            logs = null;
                        }
                    }
                }
            }
            else {
                // A request without a primary setting is logged with "(i)" and answered with a
                // notification whose color dialog flag is false.
                logs.append(" (i)");
                forceLog = true;
                sendNotify = true;
            }

        }
        else if (result instanceof RqojMobileDataUserConfirm) {

            // A dialog answer carries its choice in the "result" extra; without that key newValue
            // stays null and nothing is applied.
            logs.append("ui response ").append(startId);

            Bundle extras = ((RqojMobileDataUserConfirm) result).data;

            if (extras != null && extras.containsKey("result")) {
                newValue = extras.getBoolean("result");
            }

            logs.append(" :");
            service.appendTriState(logs, newValue);

            // While chains are pending, the choice is written straight to the provider and
            // newValue is cleared, so the apply block is skipped. With no pending chain, the value
            // goes through the full apply path and the roaming choice is handled there.
            if (newValue != null) {
                if (service.requestCount != 0) {
                    if (service.requestCount != 0) {
                        logs.append(" (q").append(service.requestCount).append(')');
                    }
                    // provider is null when no host was present.
                    exception = MobileDataUtils.setDataSettingProvider(provider, newValue.booleanValue(), null,
                            null, null);
                    newValue = null;
                }
                else {
                    handleRoamingChoice = true;
                }
            }
            forceLog = true;
        }
        else if (result instanceof RqojMiitDataEnableWarningResult) {

            logs.append("usr accept app ").append(startId);

            // On Lollipop or later the acceptance is routed through a state query, whose answer
            // enables data with a roaming check; older versions enable data directly.
            if (MobileDataFeatures.isLollipopOrLater()) {
                logs.append(" proceed");
                // Counted like a data request so the state query answer can decrement it; the
                // first one is logged without a queue depth.
                service.requestCount++;
                if (service.requestCount != 1) {
                    logs.append(" (q").append(service.requestCount).append(')');
                }
                RqojServiceStateQuery query = new RqojServiceStateQuery(result.getName());
                query.request = result;
                service.post(query);
                forceLog = true;
            }
            else if (host != null) {
                host.preCacheSetting(true, service.getLogTag(), logs);
            }
            else {
                MobileDataUtils.setMobileData(service.getContext(), true);
            }
        }
        else if (result instanceof RqojPcoCheckStatusChange) {

            logs.append("pco ");
            logs.append(startId);
            logs.append('/');
            logs.append(subSkuId);

            // oldBits are the stored override bits from the updater, or 0 when no updater or
            // sequence exists.
            long oldBits = 0L;

            if (service.updater != null) {
                exception = service.updater.appendDetails("ovrd", logs);
                if (service.updater.sequence != null) {
                    oldBits = service.updater.sequence;
                }
            }
            logs.append(',');

            long newBits = 0L;
            newValue = ((RqojPcoCheckStatusChange) result).status;
            if (newValue == null) {
                // Without an explicit status, the value comes from the old bits. If changed is
                // set, bit 0x80 gives TRUE, else bit 1 gives FALSE, otherwise TRUE; if changed is
                // not set, the result is TRUE. newBits stays 0, so for oldBits 0x81 the override
                // is rewritten with 0.
                newValue = ((RqojPcoCheckStatusChange) result).changed
                        ? (oldBits & 0x80L) != 0L
                                ? Boolean.TRUE
                                : (oldBits & 1L) != 0L
                                        ? Boolean.FALSE
                                        : (oldBits & 2L) != 0L
                                                ? Boolean.TRUE
                                                : (oldBits & 0x10L) != 0L
                                                        ? Boolean.TRUE
                                                        : Boolean.TRUE
                        : (oldBits & 0x90L) == 16L
                                ? Boolean.TRUE
                                : Boolean.TRUE;
            }
            else {
                // With an explicit status the roaming bits are updated first. The data bits are
                // only refreshed from the current mobile data state when the roaming flag was
                // clear in the old bits.
                newBits = service.updateRoamingBits(newValue, oldBits);

                if (!service.isRoamingFlagSet(oldBits)) {
                    logs.append(' ');
                    Boolean dataFlag;
                    if (host != null) {
                        dataFlag = host.getCachedMobileData(service.getLogTag(), logs);
                    }
                    else {
                        dataFlag = MobileDataUtils.getMobileData(service.getContext());
                        service.appendTriState(logs, dataFlag);
                    }
                    newBits = service.updateDataBits(dataFlag, newBits);
                }
                // Bit 0x80 in the new bits forces enabling regardless of the reported status.
                if ((newBits & 0x80L) != 0L) {
                    newValue = Boolean.TRUE;
                }
            }

            // Only a change in bits writes the override and keeps newValue. Equal bits clear
            // newValue, so a status change that alters nothing applies nothing.
            if (oldBits != newBits) {
                exception = service.applyUpdateOverride(newBits, logs);
                forceLog = true;
            }
            else {
                newValue = null;
            }
        }
        else if (result instanceof RqojMobileDataResetRequest) {

            logs.append("reset ");

            GenericCustomizationReader customReader = new GenericCustomizationReader(
                    service.getContext());
            // The customization string defaults to the text form of TRACE_ENABLED. parseBoolean
            // does not throw and returns true only for "true" in any case, so "TRUE" enables and
            // "yes" disables.
            String onSetting = customReader.readString("def_htc_mobile_network_on",
                    String.valueOf(RetryConfig.TRACE_ENABLED));
            boolean defaultOn = RetryConfig.TRACE_ENABLED;
            if (onSetting != null) {
                try {
                    defaultOn = Boolean.parseBoolean(onSetting);
                }
                catch (Throwable ignored) {
                }
            }
            newValue = defaultOn;
            service.appendTriState(logs, defaultOn);
            forceLog = true;
        }
        else {

            // Answers to queries this task posted arrive here, and getRequest returns the query
            // that was answered.
            ServiceRequest._ServiceComponent.Request request = result.getRequest();
            if (request != null) {

                if (request instanceof RqojDataEnableWhitelistQuery) {

                    RqojDataEnableWhitelistQuery pending = (RqojDataEnableWhitelistQuery) request;
                    logs.append("status ").append(startId);
                    if (service.requestCount != 1) {
                        logs.append(" (q").append(service.requestCount).append(')');
                    }

                    try {
                        // If the result is not a String array, the error is recorded and any
                        // earlier whiteList is kept.
                        service.whiteList = (String[]) result.getResult();
                    }
                    catch (Throwable e) {
                        exception = e;
                    }
                    service.whitelistActive = true;

                    if (service.whiteList != null) {
                        logs.append(" wl").append(service.whiteList.length);
                    }

                    if (MobileDataFeatures.isCdmaSubscriptionSupported()) {
                        logs.append(" pco");
                        RqojPcoStatusQuery pcoQuery = new RqojPcoStatusQuery(result.getName());
                        // The original data request is passed on, not the whitelist query, so the
                        // state query answer sees the request that started the chain.
                        pcoQuery.request = pending.request;
                        service.post(pcoQuery);
                    }
                    else {
                        RqojServiceStateQuery query = new RqojServiceStateQuery(result.getName());
                        query.request = pending.request;
                        service.post(query);
                    }
                }
                else if (request instanceof RqojPcoStatusQuery) {
                    logs.append("pco status ").append(startId);

                    if (service.requestCount != 1) {
                        logs.append(" (q").append(service.requestCount).append(')');
                    }
                    try {
                        // On failure the earlier dataProvider value stays in place and is still
                        // logged below.
                        service.dataProvider = RqojPcoStatusQuery.extractStatus(result);
                    }
                    catch (Throwable e) {
                        exception = e;
                    }

                    RqojPcoStatusQuery pending = (RqojPcoStatusQuery) request;
                    logs.append(' ');
                    if (service.dataProvider != null) {
                        logs.append(service.dataProvider);
                    }
                    else {
                        logs.append("-pco");
                    }

                    RqojServiceStateQuery query = new RqojServiceStateQuery(result.getName());
                    query.request = pending.request;
                    service.post(query);
                }
                else if (request instanceof RqojServiceStateQuery) {

                    // Each state query answer closes one chain started by a data request or an
                    // accepted warning.
                    if (service.requestCount != 1) {
                        logs.append("(q").append(service.requestCount).append(") ");
                    }
                    // Floored at zero so that a state-query answer with no matching increment
                    // cannot push requestCount negative. Each RqojMobileDataRequest adds one at
                    // 115, and each accepted warning at 216; its RqojServiceStateQuery answer
                    // removes one here.
                    service.requestCount = Math.max(0, service.requestCount - 1);

                    // request2 is the request that started the chain; its type selects the branch
                    // below.
                    ServiceRequest._ServiceComponent.Request request2 = ((RqojServiceStateQuery) request).request;

                    // A failure to read the SIM count leaves it null, which is treated as
                    // multi-SIM below.
                    Integer simCount = null;
                    try {
                        simCount = MobileDataUtils.getSimCount(service.getContext());
                    }
                    catch (Throwable ignored) {
                    }

                    Boolean[] dataFlags;

                    // A single roaming flag is read when one SIM is known or dual data roaming is
                    // unsupported. Otherwise two flags are read for slots 0 and 1, including when
                    // the SIM count is unknown.
                    if (simCount != null && simCount.intValue() <= 1
                            || !MobileDataUtils.supportsDualDataRoaming(service.getContext())) {
                        dataFlags = new Boolean[] { MobileDataUtils.getDataRoaming(service.getContext(), null) };
                    }
                    else {
                        dataFlags = new Boolean[2];
                        for (int i = 0; i < dataFlags.length; i++) {
                            dataFlags[i] = MobileDataUtils.getDataRoaming(service.getContext(), Long.valueOf(i));
                        }
                    }

                    // isMultiSimAutoSwitchSame is true when the preferred and active data slots
                    // match or are both null. It also stays true when only the active slot is
                    // null; a null preferred slot with active slot 1 makes it false.
                    Integer simId = null;
                    boolean isMultiSimAutoSwitchSame = true;
                    Integer dataFlagsSlot;
                    if (simCount != null && simCount.intValue() <= 1) {
                        dataFlagsSlot = null;
                    }
                    else {
                        int apiLevel = host != null ? host.getHostService() : MobileDataUtils.getApiLevel();
                        // The preferred slot is looked up with 1 below API level 21 and 0
                        // otherwise.
                        simId = MobileDataUtils.getPreferredSlot(service.getContext(), apiLevel < 21 ? 1 : 0);
                        dataFlagsSlot = MobileDataUtils.getActiveDataSlot(service.getContext());
                        if (simId == null) {
                            isMultiSimAutoSwitchSame = dataFlagsSlot == null;
                        }
                        else if (dataFlagsSlot != null) {
                            isMultiSimAutoSwitchSame = dataFlagsSlot.equals(simId);
                        }
                    }

                    // allowBypass lets a decided value go through the roaming check below;
                    // branches that leave it false apply their value without that check.
                    boolean allowBypass = false;

                    if (request2 != null && request2 instanceof RqojMobileDataRequest) {

                        logs.append("request ").append(startId);

                        DataUsageEntry setting = ((RqojMobileDataRequest) request2).primarySetting;

                        if (setting != null) {
                            // The request's systemFlag is the default choice; the branches below
                            // may clear it, force it, or replace it with a dialog.
                            newValue = setting.systemFlag;
                            logs.append(' ');
                            Boolean currentValue;

                            if (host != null) {
                                currentValue = host.getCachedMobileData(service.getLogTag(), logs);
                            }
                            else {
                                currentValue = MobileDataUtils.getMobileData(service.getContext());
                                service.appendTriState(logs, currentValue);
                            }

                            // Logs the roaming flags in brackets, the preferred slot when the
                            // slots agree, then the chosen value and the custom dialog flag.
                            logs.append('[');
                            service.appendTriStates(logs, dataFlags);
                            if (isMultiSimAutoSwitchSame) {
                                logs.append(':').append(simId);
                            }
                            logs.append(']');
                            service.appendTriState(logs, newValue);
                            service.appendTriState(logs, isCustomDialogsNeeded);

                            if (setting.user != null) {
                                logs.append(':').append(setting.user);
                                if (MobileDataFeatures.isCdmaSubscriptionSupported()) {

                                    // Only for the customization setup user: if the override's
                                    // roaming flag is set, the data bits are updated from the
                                    // requested value and the request itself is dropped.
                                    if (service.updater != null
                                            && TextUtils.equals(setting.user, "CustomizationSetup")) {
                                        exception = service.updater.appendDetails("ovrd", logs);

                                        if (service.updater.sequence != null) {
                                            long oldBits = service.updater.sequence;

                                            if (service.isRoamingFlagSet(oldBits)) {

                                                long newBits = service.updateDataBits(newValue, oldBits);

                                                if (newBits != oldBits) {
                                                    exception = service.applyUpdateOverride(
                                                            newBits, logs);
                                                }
                                                newValue = null;
                                            }
                                        }
                                    }

                                    // PCO control can still force enabling after the override step
                                    // cleared the value.
                                    if (service.isPcoControlEnabled(logs)) {
                                        newValue = Boolean.TRUE;
                                    }
                                }
                            }
                            else if (setting.uid != null
                                    && setting.uid.intValue() == android.os.Process.myUid()) {
                                // A request from this process is treated as the user's own choice,
                                // so the apply block runs the roaming choice handling; allowBypass
                                // stays false here.
                                logs.append(" user");
                                handleRoamingChoice = true;
                            }
                            else if (setting.systemFlag) {

                                // Only requests that ask to enable data reach this switch, and the
                                // turn-on behavior setting selects how they are gated.
                                switch (MobileDataTurnOnSettings.getMobileDataTurnOnBehavior()) {
                                    case 1: {
                                        // Warning type 5 means a blocked app leads to "ct" and a
                                        // label-free request gets no bypass.
                                        boolean radioOffRequired = RoamingAreaChangeSettings.getRoamingAreaChangeWarningType() == 5;
                                        // When data is already on no label is looked up, so the
                                        // request passes without a blocked dialog.
                                        String packageLabel = currentValue != null && currentValue
                                                ? null
                                                : service
                                                        .getRequesterLabel(
                                                                result,
                                                                provider,
                                                                setting.pid, setting.uid, setting.packageName);
                                        if (packageLabel == null) {
                                            allowBypass = !radioOffRequired;
                                        }
                                        else {
                                            // A labelled requester is blocked: a dialog names it,
                                            // the pending package is forwarded, and the value is
                                            // dropped in favor of a notification.
                                            MobileOnOffDialog.showAppBlockedDialog(
                                                    service.getContext(),
                                                    packageLabel);
                                            exception = service.forwardPackageUpdate(statusResult,
                                                    radioOffRequired ? "ct" : "chs", logs);
                                            newValue = null;
                                            sendNotify = true;
                                            showColorDialog = true;
                                        }
                                        break;
                                    }
                                    // Behavior 2 keeps newValue without allowing the roaming
                                    // check, so the request is applied directly.
                                    case 2: {
                                        break;
                                    }
                                    default: {
                                        if (MobileDataFeatures.isCdmaSubscriptionSupported()) {
                                            logs.append(' ');
                                            if (service.dataProvider != null) {
                                                logs.append(service.dataProvider);
                                                if (service.dataProvider.pcoId != null) {
                                                    // PCO ids 2, 3, 6 and 7 start the telecomm request
                                                    // service instead of applying the value; other ids,
                                                    // or no PCO status, let the value through.
                                                    switch (service.dataProvider.pcoId.intValue()) {
                                                        case 2:
                                                        case 3:
                                                        case 6:
                                                        case 7: {
                                                            Intent serviceIntent = new Intent(
                                                                    "com.htc.telecomm.intent.REQUEST");
                                                            serviceIntent.setPackage(service.getContext().getPackageName());
                                                            serviceIntent.setClass(
                                                                    service.getContext(),
                                                                    TelecommService.class);
                                                            serviceIntent.putExtra("RequestClass",
                                                                    new String[] {
                                                                    TelecommRequest.class.getName()
                                                            });
                                                            // The forwarder starts the service with the intent
                                                            // built above; the meaning of its numeric arguments
                                                            // is not shown.
                                                            IntentForwarder forwarder = new IntentForwarder(
                                                                    0,
                                                                    serviceIntent,
                                                                    3);
                                                            forwarder.startService(service.getContext(), null, null);
                                                            newValue = null;
                                                            sendNotify = true;
                                                            showColorDialog = true;
                                                            break;
                                                        }
                                                        default:
                                                            break;
                                                    }
                                                }
                                            }
                                            else {
                                                logs.append("-pco");
                                            }
                                        }
                                        // Set for every default path, but the roaming check below
                                        // also needs newValue, which the PCO case has already
                                        // cleared.
                                        allowBypass = true;
                                        break;
                                    }
                                }
                            }
                            else if (isCustomDialogsNeeded) {
                                // Disabling data shows the VoLTE dialog unless a known PCO id
                                // other than 0 or 1 suppresses it.
                                boolean show = true;
                                if (MobileDataFeatures.isCdmaSubscriptionSupported()
                                        && service.dataProvider != null) {
                                    logs.append(' ');
                                    logs.append(service.dataProvider);
                                    if (service.dataProvider.pcoId != null) {
                                        switch (service.dataProvider.pcoId.intValue()) {
                                            case 0:
                                            case 1:
                                                break;
                                            default:
                                                show = false;
                                                break;
                                        }
                                    }
                                }
                                // When shown, the dialog takes over: the package is forwarded as
                                // "vzw" and the value is not applied.
                                if (show) {
                                    String volteSupport = MobileDataUtils.getVolteSupport();
                                    if (volteSupport != null) {
                                        logs.append(" volte:").append(volteSupport);
                                    }
                                    MobileOnOffDialog.showVolteDialog(service.getContext(),
                                            volteSupport != null);
                                    exception = service.forwardPackageUpdate(statusResult, "vzw", logs);
                                    newValue = null;
                                    sendNotify = true;
                                    showColorDialog = true;
                                }
                            }
                        }
                        else {
                            // A chain whose request lost its setting is only logged and notified.
                            logs.append(" -");
                            sendNotify = true;
                        }
                    }
                    else if (request2 != null && request2 instanceof RqojMiitDataEnableWarningResult) {
                        // An accepted warning always enables data, subject to the roaming check.
                        logs.append("app ").append(startId);
                        newValue = Boolean.TRUE;

                        logs.append(' ');
                        if (host != null) {
                            host.getCachedMobileData(service.getLogTag(), logs);
                        }
                        else {
                            Boolean preValue = MobileDataUtils.getMobileData(service.getContext());
                            service.appendTriState(logs, preValue);
                        }

                        logs.append('[');
                        service.appendTriStates(logs, dataFlags);
                        if (isMultiSimAutoSwitchSame) {
                            logs.append(':').append(simId);
                        }
                        logs.append(']');

                        service.appendTriState(logs, newValue);
                        service.appendTriState(logs, isCustomDialogsNeeded);
                        allowBypass = true;
                    }
                    else {
                        // Any other originating request is logged but nothing is applied.
                        logs.append("corrupted response:").append(request2);
                    }

                    // The roaming check runs only while a value is still pending and the branch
                    // allowed it. The answer's result holds the SIM state snapshots.
                    if (newValue != null && allowBypass) {
                        LinkedList<SimStateSnapshot> simStates = null;
                        try {
                            simStates = (LinkedList<SimStateSnapshot>) result.getResult();
                        }
                        catch (Throwable err) {
                            exception = err;
                        }
                        if (simStates != null) {
                            logs.append(" in ");
                            int simStatesSize = simStates.size();
                            if (simStatesSize > 0) {
                                SimStateSnapshot simState = null;
                                Integer simCandidateId = null;
                                boolean believeInRoamingState = false;

                                // The candidate is the first usable snapshot. With no active data
                                // slot only index 0 qualifies, so a null entry at 0 means no
                                // candidate. Otherwise the first snapshot whose slot is null or
                                // equals the active slot wins, for example index 1 for slots [0,
                                // 1] with active slot 1.
                                for (int i = 0; i < simStatesSize; i++) {
                                    simState = simStates.get(i);
                                    if (simState != null) {
                                        boolean isCandidateSim = false;

                                        if (simCandidateId == null) {
                                            if (dataFlagsSlot == null) {
                                                isCandidateSim = i == 0;
                                            }
                                            else {
                                                isCandidateSim = simState.simSlot == null
                                                        || simState.simSlot.equals(dataFlagsSlot);
                                            }
                                            if (isCandidateSim) {
                                                simCandidateId = i;
                                                // Only the candidate's voice roaming state decides
                                                // whether a roaming switch is considered.
                                                believeInRoamingState = simState.voiceRoaming;
                                            }
                                        }

                                        String simCnt;
                                        // The log code is R or H for queryCount 0 and r or h for 1
                                        // (upper or lower case R when voiceRoaming is set); any
                                        // other count is logged as a number. The candidate is
                                        // bracketed, as in "h[R]".
                                        switch (simState.queryCount) {
                                            case 0:
                                                simCnt = simState.voiceRoaming ? "R" : "H";
                                                break;
                                            case 1:
                                                simCnt = simState.voiceRoaming ? "r" : "h";
                                                break;
                                            default:
                                                simCnt = Integer.toString(simState.queryCount);
                                                break;
                                        }

                                        // Each snapshot adds its code, and null entries add "-";
                                        // for example "H[r]-" means home at query count 0, a
                                        // roaming candidate at count 1, and an empty slot.
                                        if (isCandidateSim) {
                                            logs.append('[').append(simCnt).append(']');
                                        }
                                        else {
                                            logs.append(simCnt);
                                        }
                                    }
                                    else {
                                        logs.append('-');
                                    }

                                }
                                // Both conditions are needed: the candidate must exist and report
                                // voice roaming.
                                if (believeInRoamingState && simCandidateId != null) {
                                    simState = simStates.get(simCandidateId);

                                    // The candidate index is clamped to 0 when there are fewer
                                    // roaming flags than snapshots, for example candidate 1 with a
                                    // single flag uses flag 0.
                                    int slot = simCandidateId >= dataFlags.length ? 0 : simCandidateId;
                                    // A null roaming flag counts as disabled in this decision.
                                    if (service.shouldSwitchRoaming(simState, service.readRoamingSetting().isRoamingEnabled(),
                                            dataFlags[slot] == Boolean.TRUE)) {

                                        // The dialog receives 1 for domestic roaming and 0
                                        // otherwise, and the applied value is replaced by a
                                        // notification.
                                        int domesticRoaming = service.isDomesticRoaming(simState) ? 1
                                                : 0;
                                        logs.append(" [switchTo:").append(domesticRoaming).append("] ");
                                        MobileOnOffDialog.showRoamingDialog(service.getContext(),
                                                startId, domesticRoaming);
                                        service.forwardPackageUpdate(statusResult, "roam", logs);
                                        newValue = null;
                                        sendNotify = true;
                                        showColorDialog = true;
                                    }
                                }
                            }
                            else {
                                // "Z" marks an empty snapshot list; nothing more is checked and
                                // the value is applied.
                                logs.append('Z');
                            }
                        }
                    }

                    // When data is always enabled, the color dialog flag is kept only for requests
                    // coming from the system UI.
                    if (MobileDataFeatures.isAlwaysEnabled() && showColorDialog
                            && request2 != null
                            && request2 instanceof RqojMobileDataRequest) {
                        DataUsageEntry dataSetting = ((RqojMobileDataRequest) request2).primarySetting;
                        if (dataSetting != null) {
                            showColorDialog = dataSetting.isSystemUi();
                        }
                    }
                    forceLog = true;
                }
                else {
                    // Any other answered query is logged and ignored.
                    logs.append("illegal response:").append(request);
                    forceLog = true;
                }
            }
            else {
                // An unknown request with no answered query is logged and ignored.
                logs.append("illegal request:").append(result);
                forceLog = true;
            }
        }

        // ---- apply the new value and send setting changed notifications ----
        if (newValue != null) {

            // The secondary change request is posted here only if it was not already sent at the
            // start, now carrying the applied value.
            if (data2Settings != null) {
                data2Settings.wasEnabled = newValue;
                service.post(data2Settings);
            }

            Boolean preValue = null;

            // The previous state is read before writing so the CDMA broadcast below can compare
            // old and new.
            if (MobileDataFeatures.isCdmaSupported()) {
                preValue = host != null ? host.getCachedMobileData(service.getLogTag(), null)
                        : MobileDataUtils.getMobileData(service.getContext());
            }

            // The written result replaces exception, so an error recorded earlier survives only if
            // this write returns null.
            if (host != null) {
                exception = host.preCacheSetting(newValue.booleanValue(), service.getLogTag(), logs);
            }
            else {
                exception = MobileDataUtils.setMobileData(service.getContext(), newValue.booleanValue());
            }

            MobileDataUtils.sendPhoneProperty(service, "mobile_data_change");

            // Suffix 1 marks this notification; it always asks for slots 2 and 4 and uses the
            // color dialog flag for slot 6.
            RqojDataSettingNotify settingNotify = new RqojDataSettingNotify(result.getName() + '1' + '.');
            settingNotify.slot2Enabled = true;
            settingNotify.slot4Enabled = true;
            settingNotify.slot6Enabled = showColorDialog;
            service.post(settingNotify);

            // apply the roaming preference chosen by the user
            if (handleRoamingChoice) {
                // If result is not a user confirmation or has no data, the exception is swallowed
                // and roamingSetting stays 0, which leads to the OOBE connection check.
                int roamingSetting = 0;
                try {
                    roamingSetting = ((RqojMobileDataUserConfirm) result).data.getInt("roamingSetting",
                            0);
                }
                catch (Exception e) {
                }
                // A value of 1 turns the roaming setting on; values other than 0 and 1 do nothing.
                if (roamingSetting == 1) {
                    service.writeRoamingSetting(true, false);
                }
                else if (roamingSetting == 0) {
                    // The check receives the current exception and returns the one to keep.
                    exception = service.checkOobeConnection(newValue.booleanValue(), provider, logs,
                            exception);
                }
            }

            // The pending package is resolved only after an error-free write: always when
            // enabling, and when disabling only if custom dialogs are configured.
            if (exception == null) {
                if (newValue) {
                    BootUpWarningSettings.getBootUpWarningDialogType();
                    service.resolvePendingPackage(statusResult, logs);
                }
                else if (isCustomDialogsNeeded) {
                    service.resolvePendingPackage(statusResult, logs);
                }
            }

            // data2Settings is not cleared after posting above, so the summary and error requests
            // go out only when the home-only feature is off.
            if (data2Settings == null) {
                RqojDataSummaryConfigChange summaryRequest = new RqojDataSummaryConfigChange(
                        result.getName() + '3' + '.');
                summaryRequest.warningEnabled = newValue;
                service.post(summaryRequest);
                RqojDataErrSettingChange resultEvent = new RqojDataErrSettingChange(
                        result.getName() + '4' + '.');
                resultEvent.settingValue = newValue;
                service.post(resultEvent);
            }

            // Suffix 5 is used here and by the notification below, but only one of them is posted
            // in a run because sendNotify is cleared in this block.
            RqojMobileSettingChanged changeRequest = new RqojMobileSettingChanged(
                    result.getName() + '5' + '.');
            changeRequest.request = result;
            service.post(changeRequest);

            if (MobileDataFeatures.isCdmaSupported()) {
                // An unknown previous state counts as on, so disabling from an unknown state (1 to
                // 0) still sends the broadcast, while enabling from it (1 to 1) does not.
                int oldState = preValue == null ? 1
                        : preValue ? 1 : 0;
                int newState = newValue ? 1 : 0;
                if (oldState != newState) {
                    // The broadcast is limited to receivers holding the named permission, and send
                    // failures are ignored.
                    Intent setChagedIntent = new Intent(
                            "com.verizon.provider.ACTION_SETTING_CHANGED");
                    setChagedIntent.putExtra("setting", "mobile_data_on");
                    setChagedIntent.putExtra("previous_value", oldState);
                    setChagedIntent.putExtra("new_value", newState);
                    try {
                        service.getContext().sendBroadcast(setChagedIntent,
                                "com.verizon.settings.permission.RECEIVE_UPDATED_SETTING");
                    }
                    catch (Throwable err) {
                    }
                }
            }
            // The setting notification was already posted above, so the fallback notification is
            // suppressed.
            sendNotify = false;
        }

        // Reached when no value was applied but a branch asked to tell listeners, for example
        // after a dialog replaced the change.
        if (sendNotify) {
            RqojDataSettingNotify settingNotify = new RqojDataSettingNotify(result.getName() + '5' + '.');
            settingNotify.slot2Enabled = true;
            settingNotify.slot4Enabled = true;
            settingNotify.slot6Enabled = showColorDialog;
            service.post(settingNotify);
        }

        // logs is null only when a lone state query was posted, which skips this run's log until
        // the answer arrives.
        if (logs != null && (exception != null || forceLog)) {
            service.logDebug(result, logs.toString(), exception);
        }

        return null;
    }

    /**
     * The component is resumed and then detached once the task ends, whatever bCall says.
     */
    @Override
    public void onFinished(boolean bCall) {
        this.service.resume();
        this.service.detach();
    }
}
