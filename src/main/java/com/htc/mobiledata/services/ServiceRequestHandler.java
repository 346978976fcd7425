/*
 * Handles one queued work item for MarshmallowDataErrorComponent by dispatching on the type of its
 * result. Boot, display and clear-stored-code requests act at once. Connectivity and error events
 * are re-posted inside an RqojServiceStateQuery, and when the query returns, its SimStateSnapshot
 * list and the original event are evaluated together. That evaluation gates updates on service
 * state, airplane mode, mobile data and connectivity, feeds codes into the owner's keyed state
 * objects, and then either posts the notification and dialog or clears them. The first error met
 * is logged with the accumulated text.
 */
package com.htc.mobiledata.services;

import android.text.TextUtils;

import com.htc.apputil.ServiceRequest;
import com.htc.apputil.WorkRequest;
import com.htc.mobiledata.MobileDataUtils;
import com.htc.mobiledata.dialog.DataErrorNotificationDialog;
import com.htc.mobiledata.DeviceDataUtil;

import java.util.LinkedList;

/**
 * Service request handling tasks.
 */
class ServiceRequestHandler extends WorkRequest {

    /**
     * Supplies the keyed state objects (displayError, mipError, lteEsmError, ehrpdError,
     * lteEmmError, lteEmmAllowError, mipForwardError) and every helper used below; their fields
     * are read directly.
     */
    final MarshmallowDataErrorComponent owner;

    ServiceRequestHandler(final MarshmallowDataErrorComponent owner) {
       this.owner= owner;
    }

    /**
     * Always returns null; results go to the owner's state objects, notification, dialog and log.
     * The clear flag, set by boot, by an empty summary or by failed update gating, triggers the
     * dismissal block at the end.
     */
    @Override
    public Object execute(final WorkRequest work) {
        final MdServiceComponent ms= this.owner.getService();
        StringBuilder logMsg= new StringBuilder();
        // Starts on when owner logging or verbose mode is enabled; branches that change stored
        // state switch it on so that those passes are always logged.
        boolean doLogExtended= this.owner.isLoggingEnabled() || ServiceRequest._ServiceComponent.isVerbose();
        boolean clear= false;
        // Most steps assign cause only while it is still null, so the earliest error is the one
        // logged.
        Throwable cause= null;

        int notifies= 0;
        if (null != ms) {
            // The count from notifyHost only ends up in log tags below. Handler initialisation
            // runs before dispatch, and its error becomes the first cause.
            notifies= ms.notifyHost();
            cause= this.owner.initErrorHandlers(ms);
        }

        //handle request
        LinkedList<SimStateSnapshot> posterResults= null;
        ServiceRequest._ServiceComponent.Request posterRequest= null;
        if (this.result instanceof ServiceRequest._ServiceComponent.BootUpRequest) {
            logMsg.append("boot");
            // On boot the stored forward target is reloaded and clear is set, so a leftover dialog
            // is dismissed and the notification cancelled at the end.
            cause= this.owner.loadForwardHandler(this.owner.mipForwardError, "forward", logMsg);
            clear= true;
        }
        else if (this.result instanceof RqojDataErrorDisplay) {
            logMsg.append("disp ");
            logMsg.append(notifies);
            // A non-null summary means a stored error exists: the dialog is shown and displayError
            // is set to 1, the value that later marks the dialog as visible. A key of 0 before
            // this point means the error was recorded but never shown, and is logged as (new).
            // With no summary the dialog state is cleared instead.
            final String err= this.owner.buildErrorSummary(logMsg);
            if (null != err) {
                //show stored error
                this.owner.showErrorDialog(this.owner.getContext(), err);
                if (null != this.owner.displayError) {
                    final Throwable described= this.owner.displayError.describe("dgUnder", logMsg);
                    if ((null != this.owner.displayError.key) && this.owner.displayError.key.longValue()== 0L)
                        logMsg.append(" (new)");
                    final Throwable hook= this.owner.displayError.update(1L, null, "updateDg", logMsg);
                    if (null == cause)
                        cause= hook;
                    doLogExtended= true;
                    if (null == cause)
                        cause= described;
                }
            }
            else
                clear= true;
        }
        else if (this.result instanceof RqojClearStoredDataErrorCode) {
            logMsg.append("close ");
            logMsg.append(notifies);
            final String err= this.owner.buildErrorSummary(logMsg);
            if (null != this.owner.displayError) {
                final Throwable described= this.owner.displayError.describe("dgUnder", logMsg);
                // The state is kept at 0 (error pending, dialog not shown) while a summary exists,
                // or set to null when none does; for example, err null gives resetKey null.
                final Long resetKey= (null == err)? null: 0L;
                final Throwable hook= this.owner.displayError.update(resetKey, null, "updateDg", logMsg);
                if (null == cause)
                    cause= hook;
                if (null == cause)
                    cause= described;
                doLogExtended= true;
            }
        }
        else if (this.result instanceof RqojDataErrorConnectivityChange) {
            logMsg.append("conn ");
            logMsg.append(notifies);
            logMsg.append(" m");
            final Boolean dataSwitch;
            if (null != ms)
                dataSwitch= ms.getCachedMobileData(this.owner.getLogTag(), logMsg);
            else {
                dataSwitch= MobileDataUtils.getMobileData(this.owner.getContext());
                this.owner.appendBoolean(logMsg, dataSwitch);
            }
            // The service state is queried only when mobile data is on or its state is unknown;
            // for example, dataSwitch false ends the pass with only the log line.
            if (null == dataSwitch || dataSwitch.booleanValue()) {
                final RqojServiceStateQuery query= new RqojServiceStateQuery(this.result.getName());
                query.request= this.result;
                this.owner.post(query);
            }
        }
        else if ((this.result instanceof RqojDataErrorNotification) || (this.result instanceof RqojLteEmmCauseCode)
                || (this.result instanceof RqojDataErrSettingChange) || (this.result instanceof RqojMipErrorForward)
                || (this.result instanceof RqojMipError) || (this.result instanceof RqojDataErrPhoneChanged)
                || (this.result instanceof RqojDataErrLocalization)) {
            //queue retrieval of service state, the request is evaluated with its result
            final RqojServiceStateQuery query= new RqojServiceStateQuery(this.result.getName());
            query.request= this.result;
            this.owner.post(query);
            // Log text is dropped for this pass. posterRequest stays null and clear stays false,
            // so no later block touches logMsg and the final log call is skipped.
            logMsg= null;
        }
        else {
            // onResult
            posterRequest= this.result.getRequest();
            if (null != posterRequest) {
                if (posterRequest instanceof RqojServiceStateQuery) {
                    posterRequest= ((RqojServiceStateQuery) posterRequest).request; //original request
                    try {
                        // If reading or casting the result fails, the error becomes cause,
                        // posterResults stays null and the snapshot values below stay null.
                        posterResults= (LinkedList<SimStateSnapshot>) this.result.getResult();
                    }
                    catch (Throwable t) {
                        cause= t;
                    }
                }
                else {
                    logMsg.append("illegal response:");
                    logMsg.append(posterRequest);
                    doLogExtended= true;
                    // Clearing posterRequest skips the whole evaluation, so the mismatch is only
                    // logged.
                    posterRequest= null;
                }
            }
            else {
                logMsg.append("illegal request:");
                logMsg.append(this.result);
                doLogExtended= true;
            }
        }

        if (null != posterRequest) {
            boolean hasMipError= false;
            Integer serviceState=null, serviceError= null, serviceMode= null;
            // Only the first snapshot is used. The error code counts only when rssi is exactly 0,
            // and serviceMode prefers it over signalLevel. For example, rssi 0 and errorCode 7
            // give serviceMode 7, while rssi 3 gives serviceMode equal to signalLevel.
            if ((null != posterResults) && (posterResults.size()> 0)) {
                final SimStateSnapshot info= posterResults.get(0);
                if (null != info) {
                    serviceState= info.simMode;
                    serviceError= (null != info.rssi && 0== info.rssi.intValue())? info.errorCode: null;
                    serviceMode= (null != serviceError)? serviceError: info.signalLevel;
                }
            }

            logMsg.append('p');
            if (null != serviceState)
                logMsg.append(serviceState.intValue());
            else
                logMsg.append('-');
            // Updates are allowed when the service state is unknown or equals 2; any other state
            // blocks changes to stored codes and, through clear, can dismiss the error.
            boolean allowUpdate= (null == serviceState) || (2== serviceState.intValue());

            if (DeviceDataUtil.isSupported()) {
                final Boolean airplane= MobileDataUtils.getAirplaneMode(this.owner.getContext());
                logMsg.append('a');
                this.owner.appendBoolean(logMsg, airplane);
                // notAirplane carries the service-state gate, so dataEnabled and allowUpdate also
                // fail whenever that gate has already failed.
                final boolean notAirplane= allowUpdate && (null == airplane || !airplane.booleanValue());

                Boolean dataPolicy= null;
                logMsg.append('m');
                // A setting-change event carries the new mobile data value itself; otherwise the
                // cached value from the service or a direct read is used. A null value counts as
                // enabled.
                if ((posterRequest instanceof RqojDataErrSettingChange) && (null != (dataPolicy= ((RqojDataErrSettingChange) posterRequest).settingValue))) {
                    //setting change carries the mobile data state - use it here
                    this.owner.appendBoolean(logMsg, dataPolicy);
                }
                else if (null != ms)
                    dataPolicy= ms.getCachedMobileData(this.owner.getLogTag(), logMsg);
                else {
                    dataPolicy= MobileDataUtils.getMobileData(this.owner.getContext());
                    this.owner.appendBoolean(logMsg, dataPolicy);
                }
                final boolean dataEnabled= notAirplane && (null == dataPolicy || dataPolicy.booleanValue());

                //fetch connectivity state
                final boolean connState= MobileDataUtils.hasActiveConnection(this.owner.getContext());
                logMsg.append('n');
                this.owner.appendBoolean(logMsg, connState);
                // Errors are kept only while data should be available but no connection is active,
                // and any failed condition sets clear. For example, airplane mode on makes
                // notAirplane false, allowUpdate false and clear true; data on with an active
                // connection also clears.
                allowUpdate= dataEnabled && !connState;
                logMsg.append(": ");
                clear= !allowUpdate;
            }
            else if ((posterRequest instanceof RqojMipError) || (posterRequest instanceof RqojDataErrPhoneChanged)) {
                logMsg.append(": ");
                clear= !allowUpdate;
            }

            if (posterRequest instanceof RqojDataErrorNotification) {
                logMsg.append("err ");
                logMsg.append(notifies);
                // A null networkType or failCode skips classification, so no error state changes.
                final Integer networkType= this.owner.getBundleInt(posterRequest.data, "networkType"), failCode= this.owner.getBundleInt(posterRequest.data, "failCause");
                logMsg.append(", rat");
                MarshmallowDataErrorComponent.appendInteger(logMsg, networkType);
                logMsg.append(", code");
                MarshmallowDataErrorComponent.appendInteger(logMsg, failCode);
                logMsg.append(", net");
                MarshmallowDataErrorComponent.appendInteger(logMsg, serviceMode);
                boolean allowLteEmm= true;
                // serviceMode 4, 5, 6, 7 or 12 turns off classification of the fail cause; null or
                // any other value leaves it on.
                if (null != serviceMode) switch (serviceMode.intValue()) {
                    //specify disabled cases to skip resolve handler
                    case 4: case 5: case 6: case 7: case 12:
                        allowLteEmm= false;
                        break;
                    default:
                        break;
                } //else allow handling for unmapped types

                if (allowLteEmm && (null != networkType) && (null != failCode)) {
                    boolean hr= false, lteEsm= false;
                    // failCode 0 or 1000 leaves both flags false, so the event is logged with (x)
                    // and no state changes.
                    switch (failCode.intValue()) {
                        case 0: case 1000:
                            break;

                        default: {
                            //newer platforms report the network type by value, older ones are matched by the ServiceState constants
                            if (MobileDataUtils.getApiLevel() >= 21) {
                                switch (networkType.intValue()) {
                                    case 13:
                                        lteEsm= true;
                                        break;
                                    case 14:
                                        hr= true;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            // Below API 21 the matching codes are read by reflection from
                            // ServiceState; a constant that cannot be read yields null and never
                            // matches.
                            final Integer ehrpdType= MobileDataUtils.readStaticInteger("android.telephony.ServiceState",
                                    "RIL_RADIO_TECHNOLOGY_EHRPD");
                            hr= (null != ehrpdType) && ehrpdType.equals(networkType);
                            if (!hr) {
                                final Integer lteType= MobileDataUtils.readStaticInteger("android.telephony.ServiceState",
                                        "RIL_RADIO_TECHNOLOGY_LTE");
                                lteEsm= (null != lteType) && lteType.equals(networkType);
                            }
                            break;
                        }
                    } //switch(failCode)

                    if (!hr && !lteEsm)
                        logMsg.append(" (x)");
                    else {
                        //assign cause to applicable state handler
                        final LongKeyedState useMap= hr? this.owner.ehrpdError: this.owner.lteEsmError;
                        final String flipSource= hr? "HR": "SM";
                        if (null != useMap) {
                            final Throwable described= useMap.describe("from"+flipSource, logMsg);
                            if (allowUpdate) {
                                hasMipError= ((null == useMap.key) || (useMap.key.intValue()!= failCode.intValue()));
                                final Throwable hook= useMap.update(failCode.longValue(), null, "update"+flipSource, logMsg);
                                if (null == cause)
                                    cause= hook;
                            }
                            else
                                logMsg.append(" (ignore)");
                            if (null == cause)
                                cause= described;
                        }
                    }
                } //if (failCode)

                // Every data error notification sets lteEmmAllowError to 1, the non-zero value
                // that the EMM branch requires before it accepts reject causes.
                if (null != this.owner.lteEmmAllowError) {
                    this.owner.lteEmmAllowError.describe("allowMM", logMsg);
                    this.owner.lteEmmAllowError.update(1L, null, "updateAL", logMsg);
                }
                doLogExtended= true;
            }
            else if (posterRequest instanceof RqojLteEmmCauseCode) {
                logMsg.append("emm ");
                logMsg.append(notifies);
                final Integer domain= this.owner.getBundleInt(posterRequest.data, "reject_srv_domain"), rejCause= this.owner.getBundleInt(posterRequest.data, "rej_cause");
                logMsg.append(", dom");
                MarshmallowDataErrorComponent.appendInteger(logMsg, domain);
                logMsg.append(", rej");
                MarshmallowDataErrorComponent.appendInteger(logMsg, rejCause);
                logMsg.append(", net");
                MarshmallowDataErrorComponent.appendInteger(logMsg, serviceMode);
                boolean allowLteEmm= true;
                if (null != serviceMode) switch (serviceMode.intValue()) {
                    //specify disabled cases to skip handler
                    case 4: case 5: case 6: case 7: case 12:
                        allowLteEmm= false;
                        break;
                    default:
                        break;
                } //else enable if service type not mapped

                if (allowLteEmm && (null != this.owner.lteEmmAllowError)) {
                    this.owner.lteEmmAllowError.describe("allow", logMsg);
                    // A null or 0 allow state drops the EMM reject before it reaches lteEmmError.
                    if ((null == this.owner.lteEmmAllowError.key) || (0L== this.owner.lteEmmAllowError.key.longValue())) {
                        logMsg.append(", drop");
                        allowLteEmm= false;
                    }
                }
                if (allowLteEmm && (null != rejCause) && (null != this.owner.lteEmmError)) {
                    final Throwable described= this.owner.lteEmmError.describe("from", logMsg);
                    if (allowUpdate) {
                        // Same change test as the data error branch: a first or different reject
                        // cause sets hasMipError.
                        hasMipError= ((null == this.owner.lteEmmError.key) || (this.owner.lteEmmError.key.intValue()!= rejCause.intValue()));
                        final Throwable hook= this.owner.lteEmmError.update(rejCause.longValue(), null, "update", logMsg);
                        if (null == cause)
                            cause= hook;
                    }
                    else
                        logMsg.append(" (ignore)");
                    if (null == cause)
                        cause= described;
                }
                doLogExtended= true;
            }
            else if (posterRequest instanceof RqojMipError) {
                logMsg.append("mip ");
                logMsg.append(notifies);
                // Without an errorCode, neither forwarding nor the MIP state update happens and
                // hasMipError stays false.
                final Integer mipId= this.owner.getBundleInt(posterRequest.data, "mipId"), errorCode= this.owner.getBundleInt(posterRequest.data, "errorCode");
                logMsg.append(", id");
                MarshmallowDataErrorComponent.appendInteger(logMsg, mipId);
                logMsg.append(", err");
                MarshmallowDataErrorComponent.appendInteger(logMsg, errorCode);
                if (null != errorCode) {
                    String toProduct=null;
                    // The forward target is loaded without logging. When one is stored, the code
                    // is forwarded and the local MIP state is left untouched, and the forwarding
                    // result replaces cause.
                    if (null != this.owner.mipForwardError) {
                        this.owner.mipForwardError.describe("fromFW", null); //no dump
                        if (!TextUtils.isEmpty(this.owner.mipForwardError.key))
                            toProduct= this.owner.mipForwardError.key;
                    }
                    if (null != toProduct)
                        cause= this.owner.forwardMipError(this.owner.getContext(), toProduct, errorCode.toString(), logMsg);
                    else {
                        logMsg.append(", net");
                        MarshmallowDataErrorComponent.appendInteger(logMsg, serviceMode);
                        if (null != this.owner.mipError) {
                            final Throwable described= this.owner.mipError.describe("fromIP", logMsg);
                            if (allowUpdate) {
                                hasMipError= ((null == this.owner.mipError.key) || (this.owner.mipError.key.intValue()!= errorCode.intValue()));
                                final Throwable hook= this.owner.mipError.update(errorCode.longValue(), null, "updateIP", logMsg);
                                if (null == cause)
                                    cause= hook;
                            }
                            else
                                logMsg.append(" (ignore)");
                            if (null == cause)
                                cause= described;
                        }
                    }
                }
                doLogExtended= true;
            }
            else if (posterRequest instanceof RqojDataErrSettingChange) {
                logMsg.append("setting ");
                logMsg.append(notifies);
            }
            else if (posterRequest instanceof RqojDataErrorConnectivityChange) {
                logMsg.append("conn ");
                logMsg.append(notifies);
            }
            else if (posterRequest instanceof RqojDataErrPhoneChanged) {
                logMsg.append("mode ");
                logMsg.append(notifies);
            }
            else if (posterRequest instanceof RqojDataErrLocalization) {
                logMsg.append("loc ");
                logMsg.append(notifies);
                // A localization change re-runs the notification path whenever updates are
                // allowed, so the summary is built again.
                hasMipError= allowUpdate;
            }
            else if (posterRequest instanceof RqojMipErrorForward) {
                logMsg.append("mipfwd ");
                logMsg.append(notifies);
                String toProduct= null;
                if(posterRequest.data != null) {
                    toProduct= posterRequest.data.getString("forwardTo");
                }
                logMsg.append(", to");
                // A non-empty target reloads the MIP handler and forces the notification path; an
                // empty or missing one is only logged. Either value, null included, is then stored
                // in mipForwardError.
                if (!TextUtils.isEmpty(toProduct)) {
                    logMsg.append('[');
                    logMsg.append(toProduct);
                    logMsg.append(']');
                    this.owner.loadErrorHandler(this.owner.mipError, "mip", logMsg);
                    hasMipError= true;
                }
                else
                    logMsg.append(' ').append(toProduct);
                if (null != this.owner.mipForwardError) {
                    final Throwable described= this.owner.mipForwardError.describe("fromFW", logMsg);
                    final Throwable hook= this.owner.mipForwardError.update(toProduct, null, "updateFW", logMsg);
                    if (null == cause)
                        cause= hook;
                    if (null == cause)
                        cause= described;
                }
                doLogExtended= true;
            }

            // On supported devices the summary drives the notification and the dialog state; on
            // other devices only a MIP dialog is shown, built from the stored MIP code.
            if (hasMipError) {
                if (DeviceDataUtil.isSupported()) {
                    final String dataErr= this.owner.buildErrorSummary(logMsg);
                    if (null != dataErr) {
                        //show/update notification
                        final Throwable hook= this.owner.postOrCancelNotification(true, logMsg);
                        if (null != hook) {
                            // A DataErrorException from the notification only forces logging and
                            // never becomes cause.
                            if (hook instanceof DataErrorException)
                                doLogExtended= true;
                            else if (null == cause)
                                cause= hook;
                        }
                        if (null != this.owner.displayError) {
                            final Throwable described= this.owner.displayError.describe("statusDg", null);
                            // A non-zero displayError means the dialog is on screen, so its text
                            // is refreshed. Otherwise the state is set to 0, marking an error as
                            // pending without a dialog, which the display request later reports as
                            // (new).
                            if ((null != this.owner.displayError.key) && (0!= this.owner.displayError.key.intValue())) {
                                //dialog already shown - update its content
                                logMsg.append(", (update)");
                                this.owner.showErrorDialog(this.owner.getContext(), dataErr);
                            }
                            else {
                                final Throwable allocError= this.owner.displayError.update(0L, null, "updateDg", logMsg);
                                if (null == cause)
                                    cause= allocError;
                            }
                            if (null == cause)
                                cause= described;
                        }
                    } //if (null!=dataErr)
                    else
                        clear= true;
                }
                else if (null != this.owner.mipError) {
                    //show minimal MIP error message
                    this.owner.mipError.describe(null, null);
                    // The preceding describe loaded the stored MIP code without logging; with no
                    // stored code, nothing is shown.
                    if (null != this.owner.mipError.key) {
                        final int code= this.owner.mipError.key.intValue();
                        final String dataErr= this.owner.getMipErrorMessage(code, posterRequest);
                        if (null != dataErr) {
                            DataErrorNotificationDialog.showMipError(this.owner.getContext(), code, dataErr);
                            logMsg.append("...");
                        }
                    }
                }
            }
        }

        // Clearing dismisses a visible dialog, resets displayError to null, cancels the
        // notification and passes each error state to loadErrorHandler with no name or log. The
        // dialog key must be read before update sets it to null.
        if (clear) {
            logMsg.append(" clear ");
            logMsg.append(notifies);
            if (null != this.owner.displayError) {
                this.owner.displayError.describe("statusDg", null);
                // Logging is forced for any existing key, including 0, where no dialog was
                // visible.
                if (null != this.owner.displayError.key) {
                    if (0!= this.owner.displayError.key.intValue()) {
                        //dialog is visible - dismiss it
                        logMsg.append(", disp").append(this.owner.displayError.key);
                        DataErrorNotificationDialog.dismissErrorDialog(this.owner.getContext());
                    }
                    doLogExtended= true;
                }
                final Throwable cleared= this.owner.displayError.update(null, null, "updateDg", logMsg);
                if (null == cause)
                    cause= cleared;
            }
            final Throwable hook= this.owner.postOrCancelNotification(false, logMsg);
            if (null != hook) {
                if (hook instanceof DataErrorException)
                    doLogExtended= true;
                else if (null == cause)
                    cause= hook;
            }
            this.owner.loadErrorHandler(this.owner.lteEsmError, null, null);
            this.owner.loadErrorHandler(this.owner.lteEmmError, null, null);
            this.owner.loadErrorHandler(this.owner.lteEmmAllowError, null, null);
            this.owner.loadErrorHandler(this.owner.ehrpdError, null, null);
            this.owner.loadErrorHandler(this.owner.mipError, null, null);
        }

        //show debugging information and error (if any)
        if ((null != logMsg) && ((null != cause) || doLogExtended))
            this.owner.logDebug(this.result, logMsg.toString(), cause);
        return null;
    }

    @Override
    public void onFinished(final boolean result) {
        // The outcome flag is not consulted; after every request the owner is resumed and then
        // detached.
        this.owner.resume();
        this.owner.detach();
    }

} //class ServiceRequestHandler
