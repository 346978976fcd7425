/*
 * Turns one forwarded event intent into zero or more work requests for the owning OnceService.
 * execute reads the integer "event" extra and switches on it. Each case builds request objects
 * named from serviceRequest and fills them from the "brief", "detail" and other extras. When one
 * event yields several requests, the earlier ones go to owner.post inside the case, and the last
 * one stays in a local that is posted once the switch ends. The intent and serviceRequest fields
 * must be set before execute runs; onFinished then decrements the owner's pendingCount and
 * detaches it.
 */
package com.htc.mobiledata.services;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.htc.apputil.ServiceRequest;
import com.htc.apputil.WorkRequest;
import com.htc.mobiledata.MobileDataFeatures;
import com.htc.mobiledata.MobileDataUtils;

class IntentEventTask extends WorkRequest {

    /**
     * Receives every request built here through post, and supplies the log tag, helper readers and
     * the pendingCount that onFinished decrements.
     */
    final OnceService   owner;
    /**
     * Must be assigned before execute, which dereferences it without a null check; the "event",
     * "brief" and "detail" extras and a few case-specific keys are read from it.
     */
    Intent              intent;
    /**
     * Must be set before execute: its name is the base name for every request created, and it is
     * passed to each log and warning call.
     */
    ServiceRequest._ServiceComponent.Request serviceRequest;

    /**
     * Binds only the owner; intent and serviceRequest stay null until the caller assigns them.
     */
    IntentEventTask(final OnceService _owner) {
        this.owner = _owner;
    }

    /**
     * Returns null on every path; results are delivered only as side effects through owner.post.
     * One event hands at most four requests to post (event 8 with both feature checks true).
     */
    @Override
    public Object execute(final WorkRequest workRequest) {
        final IntentEventTask self = (IntentEventTask) workRequest;
        // May be null; only event 2 reads it, falling back to MobileDataUtils.getApiLevel() for
        // the threshold value.
        final MdServiceComponent dataErrorSource = this.owner.getService();
        ServiceRequest._ServiceComponent.Request request = null;

        // Without an "event" extra nothing is built: a warning is logged, request stays null and
        // the final post is skipped.
        if(!this.intent.hasExtra("event")) {
            final StringBuilder sb = new StringBuilder();
            this.owner.describeRequest(sb, serviceRequest);
            sb.append("request format incorrect: ").append(serviceRequest);
            Log.w(this.owner.getLogTag(), sb.toString());
        } else {
            // If the extra exists but is not an int, getIntExtra returns the default 0, which has
            // no case and reaches the default warning.
            final int eventCode = this.intent.getIntExtra("event", 0);
            // Where an event creates several requests, the base name gets suffixes "1.", "2.", and
            // so on; for a base name "evt" these are "evt1.", "evt2.". Requests posted inside a
            // case are handed to post before the one left in request.
            switch(eventCode) {
                case 3:
                case 38:
                case 42:
                    // The timeout field records which of the three codes fired, so event 38 yields
                    // a request whose timeout is 38.
                    request = new RqojAlarmTimeout(this.serviceRequest.getName());
                    ((RqojAlarmTimeout) request).timeout = eventCode;
                    if(ServiceRequest._ServiceComponent.isVerbose()) {
                        this.owner.logDebug(serviceRequest, "timer-timeout: " + eventCode, null);
                    }
                    break;
                case 2: {
                    // Stays -1 when there is no service component; it is used only in the
                    // unsupported-action warning below.
                    int hostResult = -1;
                    final int dataErrorOverrideFrom;
                    if(null != dataErrorSource) {
                        // This value chooses between the two action branches that test against 21,
                        // so one of them is always excluded.
                        dataErrorOverrideFrom = dataErrorSource.getHostService();
                        hostResult = dataErrorSource.notifyHost();
                    } else {
                        dataErrorOverrideFrom = MobileDataUtils.getApiLevel();
                    }
                    // the brief extra carries the action of the forwarded broadcast
                    final String bootIntent = this.intent.getStringExtra("brief");
                    // BOOT_COMPLETED is matched on purpose so that it produces no request and no
                    // warning. TextUtils.equals accepts null, so a missing brief matches none of
                    // the literal actions.
                    if(TextUtils.equals(bootIntent, "android.intent.action.BOOT_COMPLETED")) {
                        request = null;
                    } else
                    if(MobileDataFeatures.quickBootFeature.isEnabled() &&
                       TextUtils.equals(bootIntent, "com.htc.intent.action.QUICKBOOT_POWERON")) {
                        // Both quick-boot actions are accepted only while the feature is enabled;
                        // otherwise they fall through to the later comparisons.
                        request = new RqojQuickBoot(this.serviceRequest.getName());
                        ((RqojQuickBoot) request).enabled = true;
                    } else
                    if(MobileDataFeatures.quickBootFeature.isEnabled() &&
                       TextUtils.equals(bootIntent, "com.htc.intent.action.QUICKBOOT_POWEROFF")) {
                        request = new RqojQuickBoot(this.serviceRequest.getName());
                        ((RqojQuickBoot) request).enabled = false;
                    } else
                    if(TextUtils.equals(bootIntent, "com.htc.launcher.action.ACTION_ITEM_ADDED")) {
                        // Yields the same request type as event 17.
                        request = new RqojRosieDone(this.serviceRequest.getName());
                    } else
                    if(TextUtils.equals(bootIntent, "com.htc.intent.action.SETUP_WIZARD_FINISHED")) {
                        // A request is created only when the detail intent's
                        // "SetupWizardLaunchedBy" extra equals "LaunchedBySystem". If
                        // extractDetailIntent returns null, request stays null and nothing is
                        // logged.
                        final Intent detailIntent = this.owner.extractDetailIntent(this.intent, this.serviceRequest);
                        if(null != detailIntent) {
                            final String detailBrief = detailIntent.getStringExtra("SetupWizardLaunchedBy");
                            if(TextUtils.equals(detailBrief, "LaunchedBySystem")) {
                                request = new RqojOobeDone(this.serviceRequest.getName());
                            } else {
                                request = null;
                                // Any other launcher value produces no request; it is logged only
                                // when owner logging or verbose mode is on.
                                if(this.owner.isLoggingEnabled() || ServiceRequest._ServiceComponent.isVerbose()) {
                                    this.owner.logDebug(serviceRequest, "OOBE ends: " + detailBrief, null);
                                }
                            }
                        }
                    } else
                    if((dataErrorOverrideFrom >= 21) &&
                       TextUtils.equals(bootIntent, "com.htc.intent.ACTION_TEMPORARY_FAIL_OCCUR")) {
                        // Taken when the threshold value is 21 or more, so 23 selects this branch
                        // and 19 can reach only the one below. The request is created even without
                        // a detail intent, in which case data stays unset.
                        request = new RqojTelcelClearCode(this.serviceRequest.getName());
                        final Intent detailIntent = this.owner.extractDetailIntent(this.intent, this.serviceRequest);
                        if(null != detailIntent) {
                            ((RqojTelcelClearCode) request).data = detailIntent.getExtras();
                        }
                    } else
                    if((dataErrorOverrideFrom < 21) &&
                       TextUtils.equals(bootIntent, "com.htc.intent.ACTION_ENABLE_MOBILE_BY_NONPREBUILT_APP")) {
                        // The mirror of the branch above: accepted only when the threshold value
                        // is below 21; data is filled only when a detail intent is found.
                        request = new RqojMiitDataEnableWarningUi(this.serviceRequest.getName());
                        final Intent detailIntent = this.owner.extractDetailIntent(this.intent, this.serviceRequest);
                        if(null != detailIntent) {
                            ((RqojMiitDataEnableWarningUi) request).data = detailIntent.getExtras();
                        }
                    } else
                    if(TextUtils.equals(bootIntent, MobileDataUtils.readStaticString("android.provider.Telephony$Sms$Intents",
                                                                                     "WAP_PUSH_RECEIVED_ACTION"))) {
                        // The WAP push action name is read through readStaticString from the
                        // platform Telephony.Sms.Intents field. installFlag is true here, and
                        // contentType comes from the detail intent's MIME type; event 51 sets both
                        // differently.
                        request = new RqojOmaCPintent(this.serviceRequest.getName());
                        final Intent detailIntent = this.owner.extractDetailIntent(this.intent, this.serviceRequest);
                        if(null != detailIntent) {
                            ((RqojOmaCPintent) request).installFlag = true;
                            ((RqojOmaCPintent) request).contentType = detailIntent.getType();
                            ((RqojOmaCPintent) request).data = detailIntent.getExtras();
                        }
                    } else
                    if(TextUtils.equals(bootIntent, "com.htc.intent.action.FOREGROUND_AP_INFO")) {
                        // The package name is read from the detail intent here, whereas event 54
                        // reads the same "foregroundApp" key from the outer intent.
                        request = new RqojForegroundApInfo(this.serviceRequest.getName());
                        final Intent detailIntent = this.owner.extractDetailIntent(this.intent, this.serviceRequest);
                        if(null != detailIntent) {
                            ((RqojForegroundApInfo) request).packageName = detailIntent.getStringExtra("foregroundApp");
                        }
                    } else {
                        final StringBuilder sb = new StringBuilder();
                        this.owner.describeRequest(sb, serviceRequest);
                        // With threshold value 23 and hostResult -1, the message reads "intent
                        // 23.-1 not supported: " followed by the brief value; request stays null.
                        sb.append("intent ").append(dataErrorOverrideFrom);
                        sb.append('.').append(hostResult);
                        sb.append(" not supported: ").append(bootIntent);
                        Log.w(this.owner.getLogTag(), sb.toString());
                    }
                    break;
                }
                case 1:
                    if(MobileDataFeatures.isCdmaSubscriptionSupported()) {
                        // Posted first, and only when CDMA subscription is supported. The "2." and
                        // "3." suffixes stay fixed even when this request is skipped.
                        request = new RqojPhoneCrashRecoverPco(this.serviceRequest.getName() + "1.");
                        this.owner.post(request);
                    }
                    {
                        // Always handed to post, after the optional "1." request and before the
                        // EnablePersist request.
                        request = new RqojPhoneInit(this.serviceRequest.getName() + "2.");
                        this.owner.post(request);
                    }
                    // Left in request so that it is posted after the switch, last of this event's
                    // requests; its second constructor argument is true.
                    request = new RqojEnablePersist(this.serviceRequest.getName() + "3.", true);
                    if(ServiceRequest._ServiceComponent.isVerbose()) {
                        this.owner.logDebug(serviceRequest, "phone app inited", null);
                    }
                    break;
                case 43:
                case 55:
                    {
                        // Posted right away; unlike the numbered cases, both requests of this
                        // event share the unsuffixed base name.
                        request = new RqojDataConnectionChanged(this.serviceRequest.getName());
                        this.owner.post(request);
                    }
                    {
                        // Posted after the switch, so it follows DataConnectionChanged.
                        request = new RqojDataErrorConnectivityChange(this.serviceRequest.getName());
                    }
                    if(ServiceRequest._ServiceComponent.isVerbose()) {
                        this.owner.logDebug(serviceRequest, "connectivity change", null);
                    }
                    break;
                case 14:
                    // Produces no request; the event is only logged in verbose mode.
                    request = null;
                    if(ServiceRequest._ServiceComponent.isVerbose()) {
                        this.owner.logDebug(serviceRequest, "data numeric request", null);
                    }
                    break;
                case 16:
                    if(ServiceRequest._ServiceComponent.isVerbose()) {
                        // The request exists only in verbose mode; with verbose off, this event
                        // posts nothing.
                        request = new RqojOobeDone(this.serviceRequest.getName());
                        this.owner.logDebug(serviceRequest, "fake OOBE complete notify", null);
                    }
                    break;
                case 17:
                    // Built on every run, with no payload; only the log depends on verbose mode.
                    request = new RqojRosieDone(this.serviceRequest.getName());
                    if(ServiceRequest._ServiceComponent.isVerbose()) {
                        this.owner.logDebug(serviceRequest, "rosie complete notify", null);
                    }
                    break;
                case 18:
                    if(ServiceRequest._ServiceComponent.isVerbose()) {
                        // Like event 16, this is built only in verbose mode, with enabled set as
                        // in the QUICKBOOT_POWERON branch.
                        request = new RqojQuickBoot(this.serviceRequest.getName());
                        ((RqojQuickBoot) request).enabled = true;
                        this.owner.logDebug(serviceRequest, "fake QUICKBOOT POWERON notify", null);
                    }
                    break;
                case 12:
                    // brief becomes message and detail becomes data. A missing detail extra gives
                    // null, while a Parcelable that is not a Bundle makes the cast throw
                    // ClassCastException.
                    request = new RqojBlockDataConfirmResult(this.serviceRequest.getName());
                    ((RqojBlockDataConfirmResult) request).message = this.intent.getStringExtra("brief");
                    ((RqojBlockDataConfirmResult) request).data = (Bundle) this.intent.getParcelableExtra("detail");
                    if(ServiceRequest._ServiceComponent.isVerbose()) {
                        this.owner.logDebug(serviceRequest, "block data UI result: " + ((RqojBlockDataConfirmResult) request).message, null);
                    }
                    break;
                case 6:
                    // Carries no payload beyond its name.
                    request = new RqojBlockDataConfirmUi(this.serviceRequest.getName());
                    if(ServiceRequest._ServiceComponent.isVerbose()) {
                        this.owner.logDebug(serviceRequest, "block data UI request", null);
                    }
                    break;
                case 10:
                    // Carries no payload beyond its name.
                    request = new RqojRoamingNumericSetting(this.serviceRequest.getName());
                    if(ServiceRequest._ServiceComponent.isVerbose()) {
                        this.owner.logDebug(serviceRequest, "data roaming numeric request", null);
                    }
                    break;
                case 11:
                    {
                        // Posted first under suffix "1."; PhoneSimChanged under "2." is posted
                        // after the switch.
                        request = new RqojSimStateChanged(this.serviceRequest.getName() + "1.");
                        this.owner.post(request);
                    }
                    {
                        request = new RqojPhoneSimChanged(this.serviceRequest.getName() + "2.");
                    }
                    if(ServiceRequest._ServiceComponent.isVerbose()) {
                        this.owner.logDebug(serviceRequest, "sim state request", null);
                    }
                    break;
                case 9:
                    // Carries no payload beyond its name.
                    request = new RqojServiceStateChanged(this.serviceRequest.getName());
                    if(ServiceRequest._ServiceComponent.isVerbose()) {
                        this.owner.logDebug(serviceRequest, "service state request", null);
                    }
                    break;
                case 7:
                    // The "1." request exists only on LollipopOrLater, with slot3Enabled true.
                    // When neither check holds, the event only logs.
                    if(MobileDataFeatures.isLollipopOrLater()) {
                        request = new RqojDataSettingNotify(this.serviceRequest.getName() + "1.");
                        ((RqojDataSettingNotify) request).slot3Enabled = true;
                    }
                    if(MobileDataFeatures.dataErrorFeature.isEnabled()) {
                        // Posted right away, so it goes to post before the "1." request, which
                        // waits for the end of the switch.
                        final RqojDataErrLocalization localization = new RqojDataErrLocalization(this.serviceRequest.getName() + "2.");
                        this.owner.post(localization);
                    }
                    if(ServiceRequest._ServiceComponent.isVerbose()) {
                        this.owner.logDebug(serviceRequest, "language change request", null);
                    }
                    break;
                case 20:
                    request = new RqojUpdateDataEnableWhiteList(this.serviceRequest.getName());
                    this.owner.post(request);
                    request = new RqojUpdateRoamingCustomizationData(this.serviceRequest.getName());
                    ((RqojUpdateRoamingCustomizationData) request).data = (Bundle) this.intent.getParcelableExtra("detail");
                    if(ServiceRequest._ServiceComponent.isVerbose()) {
                        this.owner.logDebug(serviceRequest, "customization change request", null);
                    }
                    break;
                case 8:
                    if(MobileDataFeatures.isLollipopOrLater()) {
                        // Post order differs from suffix order: "1." and "2." are posted here,
                        // then "4." when the data-error feature is on, and "3." last after the
                        // switch.
                        final RqojMobileDataAirplaneMode airplaneMode = new RqojMobileDataAirplaneMode(this.serviceRequest.getName() + "1.");
                        this.owner.post(airplaneMode);
                        final RqojDataSummaryConfigChange configChange = new RqojDataSummaryConfigChange(this.serviceRequest.getName() + "2.");
                        this.owner.post(configChange);
                        request = new RqojAirplaneModeSlotReselect(this.serviceRequest.getName() + "3.");
                    }
                    if(MobileDataFeatures.dataErrorFeature.isEnabled()) {
                        // Marked enabled before posting; the value is set here, not read from the
                        // intent.
                        final RqojDataErrSettingChange settingChange = new RqojDataErrSettingChange(this.serviceRequest.getName() + "4.");
                        settingChange.settingEnabled = true;
                        this.owner.post(settingChange);
                    }
                    if(ServiceRequest._ServiceComponent.isVerbose()) {
                        this.owner.logDebug(serviceRequest, "airplane mode UI request", null);
                    }
                    break;
                case 4:
                    // Carries the whole detail Bundle, or null when it is absent.
                    request = new RqojDataSettingChanged(this.serviceRequest.getName());
                    ((RqojDataSettingChanged) request).data = (Bundle) this.intent.getParcelableExtra("detail");
                    if(ServiceRequest._ServiceComponent.isVerbose()) {
                        this.owner.logDebug(serviceRequest, "data setting changed", null);
                    }
                    break;
                case 19:
                    // Same extra layout as event 12: brief into message, detail into data.
                    request = new RqojBootWarningResult(this.serviceRequest.getName());
                    ((RqojBootWarningResult) request).message = this.intent.getStringExtra("brief");
                    ((RqojBootWarningResult) request).data = (Bundle) this.intent.getParcelableExtra("detail");
                    if(ServiceRequest._ServiceComponent.isVerbose()) {
                        this.owner.logDebug(serviceRequest, "boot warning UI result: " + ((RqojBootWarningResult) request).message, null);
                    }
                    break;
                case 23:
                    // The detail Bundle is stored as resultBundle.
                    request = new RqojRoamingWarningResult(this.serviceRequest.getName());
                    ((RqojRoamingWarningResult) request).resultBundle = (Bundle) this.intent.getParcelableExtra("detail");
                    if(ServiceRequest._ServiceComponent.isVerbose()) {
                        this.owner.logDebug(serviceRequest, "roaming warning result", null);
                    }
                    break;
                case 22:
                    // Carries the detail Bundle unchanged.
                    request = new RqojMobileDataUserConfirm(this.serviceRequest.getName());
                    ((RqojMobileDataUserConfirm) request).data = (Bundle) this.intent.getParcelableExtra("detail");
                    if(ServiceRequest._ServiceComponent.isVerbose()) {
                        this.owner.logDebug(serviceRequest, "mobile data user result", null);
                    }
                    break;
                case 5:
                    // Carries no payload beyond its name.
                    request = new RqojClearStoredDataErrorCode(this.serviceRequest.getName());
                    if(ServiceRequest._ServiceComponent.isVerbose()) {
                        this.owner.logDebug(serviceRequest, "clear stored data error code", null);
                    }
                    break;
                case 24:
                    // Carries no payload beyond its name.
                    request = new RqojCallStateChanged(this.serviceRequest.getName());
                    if(ServiceRequest._ServiceComponent.isVerbose()) {
                        this.owner.logDebug(serviceRequest, "call state request", null);
                    }
                    break;
                case 28:
                    // Carries the detail Bundle unchanged.
                    request = new RqojDataErrorNotification(this.serviceRequest.getName());
                    ((RqojDataErrorNotification) request).data = (Bundle) this.intent.getParcelableExtra("detail");
                    if(ServiceRequest._ServiceComponent.isVerbose()) {
                        this.owner.logDebug(serviceRequest, "data connection error code received", null);
                    }
                    break;
                case 26:
                    // Carries no payload beyond its name.
                    request = new RqojDataSlotUpdate(this.serviceRequest.getName());
                    if(ServiceRequest._ServiceComponent.isVerbose()) {
                        this.owner.logDebug(serviceRequest, "Data slot get updated", null);
                    }
                    break;
                case 37:
                    // Carries the whole detail Bundle unchanged.
                    request = new RqojCpaManagerRequest(this.serviceRequest.getName());
                    ((RqojCpaManagerRequest) request).data = (Bundle) this.intent.getParcelableExtra("detail");
                    if(ServiceRequest._ServiceComponent.isVerbose()) {
                        this.owner.logDebug(serviceRequest, "cpa request", null);
                    }
                    break;
                case 46:
                    // recheckTime is read as a long under "monitorId" and recheckReason as a
                    // string under "monitorTid", both from the stored data through the owner's opt
                    // helpers.
                    request = new RqojCpaManagerReCheck(this.serviceRequest.getName());
                    ((RqojCpaManagerReCheck) request).data = (Bundle) this.intent.getParcelableExtra("detail");
                    ((RqojCpaManagerReCheck) request).recheckTime = this.owner.optLong(((RqojCpaManagerReCheck) request).data, "monitorId");
                    ((RqojCpaManagerReCheck) request).recheckReason = this.owner.optString(((RqojCpaManagerReCheck) request).data, "monitorTid");
                    if(ServiceRequest._ServiceComponent.isVerbose()) {
                        this.owner.logDebug(serviceRequest, "cpa recheck", null);
                    }
                    break;
                case 27:
                    // Logs the same text as event 23, so the log alone does not tell the two
                    // apart; the request types differ.
                    request = new RqojPerTripRoamingWarningResult(this.serviceRequest.getName());
                    ((RqojPerTripRoamingWarningResult) request).resultBundle = (Bundle) this.intent.getParcelableExtra("detail");
                    if(ServiceRequest._ServiceComponent.isVerbose()) {
                        this.owner.logDebug(serviceRequest, "roaming warning result", null);
                    }
                    break;
                case 25:
                    // providerUri comes from brief and appears in the verbose log; detail becomes
                    // data.
                    request = new RqojContentProviderUpdate(this.serviceRequest.getName());
                    ((RqojContentProviderUpdate) request).providerUri = this.intent.getStringExtra("brief");
                    ((RqojContentProviderUpdate) request).data = (Bundle) this.intent.getParcelableExtra("detail");
                    if(ServiceRequest._ServiceComponent.isVerbose()) {
                        this.owner.logDebug(serviceRequest, "content provider notify: " + ((RqojContentProviderUpdate) request).providerUri, null);
                    }
                    break;
                case 44:
                    // enabled comes from the boolean "call" extra and defaults to false when it is
                    // absent.
                    request = new RqojSrLteCall(this.serviceRequest.getName());
                    ((RqojSrLteCall) request).enabled = this.intent.getBooleanExtra("call", false);
                    if(ServiceRequest._ServiceComponent.isVerbose()) {
                        this.owner.logDebug(serviceRequest, "srlte call: " + ((RqojSrLteCall) request).enabled, null);
                    }
                    break;
                case 45:
                    // state is read from "pco_value" and enabled from "with_pending_order", both
                    // taken from the detail Bundle through owner helpers.
                    request = new RqojPcoStatusUpdate(this.serviceRequest.getName());
                    ((RqojPcoStatusUpdate) request).data = (Bundle) this.intent.getParcelableExtra("detail");
                    ((RqojPcoStatusUpdate) request).state = this.owner.optInteger(((RqojPcoStatusUpdate) request).data, "pco_value");
                    ((RqojPcoStatusUpdate) request).enabled = this.owner.optBoolean(((RqojPcoStatusUpdate) request).data, "with_pending_order");
                    if(ServiceRequest._ServiceComponent.isVerbose()) {
                        this.owner.logDebug(serviceRequest, "pco: " + ((RqojPcoStatusUpdate) request).state + ", po: " + ((RqojPcoStatusUpdate) request).enabled, null);
                    }
                    break;
                case 30:
                    // Carries no payload beyond its name.
                    request = new RqojPhoneTypeChange(this.serviceRequest.getName());
                    if(ServiceRequest._ServiceComponent.isVerbose()) {
                        this.owner.logDebug(serviceRequest, "Phone type changed", null);
                    }
                    break;
                case 32:
                    // Same detail handling as event 33; only the request type differs.
                    request = new RqojMipError(this.serviceRequest.getName());
                    ((RqojMipError) request).data = (Bundle) this.intent.getParcelableExtra("detail");
                    if(ServiceRequest._ServiceComponent.isVerbose()) {
                        this.owner.logDebug(serviceRequest, "MIP error", null);
                    }
                    break;
                case 33:
                    request = new RqojMipErrorForward(this.serviceRequest.getName());
                    ((RqojMipErrorForward) request).data = (Bundle) this.intent.getParcelableExtra("detail");
                    if(ServiceRequest._ServiceComponent.isVerbose()) {
                        this.owner.logDebug(serviceRequest, "forward MIP error", null);
                    }
                    break;
                case 34:
                    // Carries no payload beyond its name.
                    request = new RqojDataErrorDisplay(this.serviceRequest.getName());
                    if(ServiceRequest._ServiceComponent.isVerbose()) {
                        this.owner.logDebug(serviceRequest, "display data error", null);
                    }
                    break;
                case 35:
                    // Carries the detail Bundle unchanged.
                    request = new RqojCdmaEriUpdate(this.serviceRequest.getName());
                    ((RqojCdmaEriUpdate) request).data = (Bundle) this.intent.getParcelableExtra("detail");
                    if(ServiceRequest._ServiceComponent.isVerbose()) {
                        this.owner.logDebug(serviceRequest, "eri update", null);
                    }
                    break;
                case 31:
                    // Carries the detail Bundle unchanged.
                    request = new RqojLteEmmCauseCode(this.serviceRequest.getName());
                    ((RqojLteEmmCauseCode) request).data = (Bundle) this.intent.getParcelableExtra("detail");
                    if(ServiceRequest._ServiceComponent.isVerbose()) {
                        this.owner.logDebug(serviceRequest, "LTE EMM cause code", null);
                    }
                    break;
                case 29:
                    // Carries no payload beyond its name.
                    request = new RqojUpdateOmadmCustomization(this.serviceRequest.getName());
                    if(ServiceRequest._ServiceComponent.isVerbose()) {
                        this.owner.logDebug(serviceRequest, "OMADM customization change", null);
                    }
                    break;
                case 36:
                    // networkType is read from "REQUEST_ID" and timestamp from "REQUEST_SEQNO";
                    // the keys do not follow the field names.
                    request = new RqojPhoneNetworkInfo(this.serviceRequest.getName());
                    ((RqojPhoneNetworkInfo) request).data = (Bundle) this.intent.getParcelableExtra("detail");
                    ((RqojPhoneNetworkInfo) request).networkType = this.owner.optInteger(((RqojPhoneNetworkInfo) request).data, "REQUEST_ID");
                    ((RqojPhoneNetworkInfo) request).timestamp = this.owner.optLong(((RqojPhoneNetworkInfo) request).data, "REQUEST_SEQNO");
                    if(ServiceRequest._ServiceComponent.isVerbose()) {
                        this.owner.logDebug(serviceRequest, "forward NetworkInfo", null);
                    }
                    break;
                case 39:
                    // Each field is read from the key on its own line, and key names often differ
                    // from field names: importance comes from "uid", flags from "pid",
                    // processState from "importance". Trace values by key.
                    request = new RqojPhoneRunningApp(this.serviceRequest.getName());
                    ((RqojPhoneRunningApp) request).data = (Bundle) this.intent.getParcelableExtra("detail");
                    ((RqojPhoneRunningApp) request).pid2 = this.owner.optInteger(((RqojPhoneRunningApp) request).data, "REQUEST_ID");
                    ((RqojPhoneRunningApp) request).uptime = this.owner.optLong(((RqojPhoneRunningApp) request).data, "REQUEST_SEQNO");
                    ((RqojPhoneRunningApp) request).packageName = this.owner.optString(((RqojPhoneRunningApp) request).data, "pkg");
                    ((RqojPhoneRunningApp) request).importance = this.owner.optInteger(((RqojPhoneRunningApp) request).data, "uid");
                    ((RqojPhoneRunningApp) request).flags = this.owner.optInteger(((RqojPhoneRunningApp) request).data, "pid");
                    // This null check guards only the direct getString call; the opt helpers
                    // receive data as it is. For example, "a.b..c.d" splits into "a.b" and "c.d".
                    if(null != ((RqojPhoneRunningApp) request).data) {
                        final String pkgList = ((RqojPhoneRunningApp) request).data.getString("pkgList");
                        if(null != pkgList) {
                            // package names are joined with ".."
                            ((RqojPhoneRunningApp) request).packageNames = pkgList.split("[.][.]");
                        }
                    }
                    ((RqojPhoneRunningApp) request).processState = this.owner.optInteger(((RqojPhoneRunningApp) request).data, "importance");
                    ((RqojPhoneRunningApp) request).lruIndex = this.owner.optInteger(((RqojPhoneRunningApp) request).data, "importanceReasonCode");
                    ((RqojPhoneRunningApp) request).pssKb = this.owner.optInteger(((RqojPhoneRunningApp) request).data, "importanceReasonPid");
                    ((RqojPhoneRunningApp) request).sessionId = this.owner.optInteger(((RqojPhoneRunningApp) request).data, "lru");
                    if(ServiceRequest._ServiceComponent.isVerbose()) {
                        this.owner.logDebug(serviceRequest, "forward RunningAppProcessInfo", null);
                    }
                    break;
                case 40:
                    request = new RqojApnConnectionStatus(this.serviceRequest.getName());
                    ((RqojApnConnectionStatus) request).data = (Bundle) this.intent.getParcelableExtra("detail");
                    if(ServiceRequest._ServiceComponent.isVerbose()) {
                        this.owner.logDebug(serviceRequest, "apn connection status", null);
                    }
                    break;
                case 48: {
                    // One value read from the user-handle key feeds all three requests. SrLteOnOff
                    // and CpaManagerOnOff are posted here, OmaCpOnOff after the switch, and all
                    // three share the unsuffixed name.
                    final Bundle extras = (Bundle) this.intent.getParcelableExtra("detail");
                    final Integer onOffState = this.owner.optInteger(extras, "android.intent.extra.user_handle");
                    request = new RqojSrLteOnOff(this.serviceRequest.getName());
                    ((RqojSrLteOnOff) request).mode = onOffState;
                    this.owner.post(request);
                    request = new RqojCpaManagerOnOff(this.serviceRequest.getName());
                    ((RqojCpaManagerOnOff) request).onOffState = onOffState;
                    this.owner.post(request);
                    request = new RqojOmaCpOnOff(this.serviceRequest.getName());
                    ((RqojOmaCpOnOff) request).onOffState = onOffState;
                    if(ServiceRequest._ServiceComponent.isVerbose()) {
                        this.owner.logDebug(serviceRequest, "user switch: " + onOffState, null);
                    }
                    break;
                }
                case 47:
                    // Produces no request; the event is only logged in verbose mode.
                    request = null;
                    if(ServiceRequest._ServiceComponent.isVerbose()) {
                        this.owner.logDebug(serviceRequest, "user add", null);
                    }
                    break;
                case 49:
                    // Produces no request; the event is only logged in verbose mode.
                    request = null;
                    if(ServiceRequest._ServiceComponent.isVerbose()) {
                        this.owner.logDebug(serviceRequest, "user removed", null);
                    }
                    break;
                case 51:
                    // Unlike the WAP push branch of event 2, installFlag is false, and contentType
                    // comes from brief rather than from a detail intent's type.
                    request = new RqojOmaCPintent(this.serviceRequest.getName());
                    ((RqojOmaCPintent) request).installFlag = false;
                    ((RqojOmaCPintent) request).contentType = this.intent.getStringExtra("brief");
                    ((RqojOmaCPintent) request).data = (Bundle) this.intent.getParcelableExtra("detail");
                    if(ServiceRequest._ServiceComponent.isVerbose()) {
                        this.owner.logDebug(serviceRequest, "receive wap push", null);
                    }
                    break;
                case 52:
                    // Posted right away; the roaming reset request that follows is posted after
                    // the switch under the same name.
                    request = new RqojMobileDataResetRequest(this.serviceRequest.getName());
                    this.owner.post(request);
                    request = new RqojDataRoamingResetRequest(this.serviceRequest.getName());
                    if(ServiceRequest._ServiceComponent.isVerbose()) {
                        this.owner.logDebug(serviceRequest, "reset network settings", null);
                    }
                    break;
                case 54:
                    // The package name is read directly from the outer intent's "foregroundApp"
                    // extra.
                    request = new RqojForegroundApInfo(this.serviceRequest.getName());
                    ((RqojForegroundApInfo) request).packageName = this.intent.getStringExtra("foregroundApp");
                    if(ServiceRequest._ServiceComponent.isVerbose()) {
                        this.owner.logDebug(serviceRequest, "foreground app change", null);
                    }
                    break;
                case 21:
                    // Carries no payload beyond its name.
                    request = new RqojMiitDataEnableWarningResult(this.serviceRequest.getName());
                    if(ServiceRequest._ServiceComponent.isVerbose()) {
                        this.owner.logDebug(serviceRequest, "MIIT data enable warning result", null);
                    }
                    break;
                case 50: {
                    final Bundle extras = (Bundle) this.intent.getParcelableExtra("detail");
                    // The value is used only in the verbose log; this event builds no request.
                    final Boolean isDnsCheckDisabled = this.owner.optBoolean(extras, "isDnsCheckDisabled");
                    if(ServiceRequest._ServiceComponent.isVerbose()) {
                        this.owner.logDebug(serviceRequest, "feature disable-DNS-check: " + isDnsCheckDisabled, null);
                    }
                    break;
                }
                default: {
                    // An unknown code such as 99 logs "request event99 incorrect: " (no space
                    // before the number), followed by the request.
                    final StringBuilder sb = new StringBuilder();
                    this.owner.describeRequest(sb, serviceRequest);
                    sb.append("request event").append(eventCode);
                    sb.append(" incorrect: ").append(serviceRequest);
                    Log.w(this.owner.getLogTag(), sb.toString());
                    break;
                }
            }
        }

        // Posts the request left by the switch; events that set none, or left it null, post
        // nothing here.
        if(null != request) {
            this.owner.post(request);
        }
        return null;
    }

    /**
     * Releases the owner's hold: pendingCount is decremented before detach is called.
     */
    @Override
    public void onFinished(final boolean userrequested) {
        this.owner.pendingCount--;
        this.owner.detach();
    }

}
