/*
 * Turns one incoming data-error request into a decision to report, forward or clear a mobile data
 * error, and builds a compact trace of that decision. execute first works out whether an error
 * should be shown (handle_error) or old error state dropped (clear_error). It then reads the error
 * code from the request's data bundle, compares it with the code stored under a matching setting
 * key through the service core, and writes the new code when it differs. Finally it forwards MIP
 * errors, posts a persistent status-bar notification or a MIP dialog, or cancels the notification
 * and runs getErrorThrowable over each stored error key. onFinished resumes and then detaches the
 * owning component.
 */
package com.htc.mobiledata.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.htc.apputil.ServiceRequest;
import com.htc.apputil.ProviderStore;
import com.htc.apputil.WorkRequest;
import com.htc.mobiledata.DataSettingKey;
import com.htc.mobiledata.MobileDataUtils;
import com.htc.mobiledata.R;
import com.htc.mobiledata.config.MobileDataConfig;
import com.htc.mobiledata.dialog.DataErrorNotificationDialog;
import com.htc.mobiledata.DeviceDataUtil;

/**
 * Work request driven by a DataErrorComponent, which supplies the context, log tag, flags and
 * settings and notification helpers; the request being classified is the inherited result field,
 * and execute never reads its request argument.
 */
class DataErrorLogger extends WorkRequest {
    /**
     * MIP codes for which no dialog text is produced; read once from the phone config and may be
     * null, in which case nothing is discarded.
     */
    final int[] discardMipValues;
    /**
     * Fixed table of 44 MIP codes that get a dialog message; any code outside it yields no message
     * at all.
     */
    final int[] knownMipCodes;
    /**
     * Owning component, used for context, log tag, flag tracing, settings lookups and showing or
     * forwarding errors.
     */
    final DataErrorComponent handler;

    DataErrorLogger(DataErrorComponent h) {
        // Read only at construction, so later config changes are not seen by this instance.
        discardMipValues = MobileDataConfig.getPhoneConfig().loadConfig("discardMipValues", (int[]) null);
        knownMipCodes = new int[]{
                64,
                65,
                66,
                67,
                68,
                69,
                70,
                71,
                72,
                73,
                74,
                75,
                76,
                77,
                78,
                79,
                80,
                81,
                82,
                88,
                89,
                90,
                96,
                97,
                98,
                99,
                104,
                105,
                106,
                107,
                128,
                129,
                130,
                131,
                132,
                133,
                134,
                135,
                136,
                137,
                138,
                139,
                143,
                144,
        };

        handler = h;
    }

    @Override
    public void onFinished(boolean success) {
        // success is not checked, so resume always runs before detach whether execute succeeded or
        // not.
        handler.resume();
        handler.detach();
    }

    /**
     * Always returns null; all outcomes are side effects on stored settings, notifications,
     * dialogs and the debug log.
     */
    @Override
    public Object execute(final WorkRequest request) {
        // May be null; every setting read and write below is skipped when it is, but the error
        // code object is still built.
        final com.htc.mobiledata.services.MdServiceComponent core = handler.getService();

        StringBuilder log = new StringBuilder();
        // Once true, the trace is logged even when no Throwable was caught; it is also set when no
        // NotificationManager is available.
        boolean report_null_notifiy = handler.isLoggingEnabled() || ServiceRequest._ServiceComponent.isVerbose();
        Throwable err = null;
        // Message id that appears in every trace segment; 0 when there is no core.
        int msgId = (core != null) ? core.notifyHost() : 0;

        // A null phone type counts as CDMA in both checks below; the trace starts with 'p' and
        // then the type number or '-'.
        Integer phoneType = MobileDataUtils.getPhoneType(handler.getContext(), null);
        log.append('p');
        if (phoneType != null)
            log.append(phoneType.intValue());
        else
            log.append('-');

        // handle_error: report the error; clear_error: drop any stored error state
        boolean handle_error = false, is_cdma = false, clear_error = false;
        if (DeviceDataUtil.isSupported()) { // sprint
            // Boot-up requests only trace 'b'; handle_error stays false, so clear_error becomes
            // true and any shown error is cleared.
            if (result instanceof ServiceRequest._ServiceComponent.BootUpRequest) {
                log.append('b');
            } else {
                // An unknown phone type is treated as CDMA here too.
                boolean cdma_phone = phoneType == null || phoneType.intValue() == TelephonyManager.PHONE_TYPE_CDMA;

                Boolean airplane = MobileDataUtils.getAirplaneMode(handler.getContext());
                log.append('a');
                handler.appendFlag(log, airplane);
                // An unknown airplane state does not block readiness; only a known true value
                // does.
                boolean ready = cdma_phone && (airplane == null || !airplane.booleanValue());

                log.append('m');
                Boolean data_on;
                if (core != null)
                    data_on = core.getCachedMobileData(handler.getLogTag(), log);
                else {
                    // Without a core the live mobile data setting is read and traced here; with a
                    // core the cached value is used and getCachedMobileData appends its own flag
                    // to the trace.
                    data_on = MobileDataUtils.getMobileData(handler.getContext());
                    handler.appendFlag(log, data_on);
                }
                // A setting-change request that carries a value overrides the state just read, so
                // the decision uses the request's value and the trace shows both flags.
                if (result instanceof RqojDataErrSettingChange) {
                    if (((RqojDataErrSettingChange) result).settingValue != null) {
                        data_on = ((RqojDataErrSettingChange) result).settingValue;
                        handler.appendFlag(log, data_on);
                    }
                }
                // An unknown mobile data state also counts as on.
                ready = ready && (data_on == null || data_on.booleanValue());

                boolean has_net = MobileDataUtils.hasActiveConnection(handler.getContext());
                log.append('n');
                handler.appendFlag(log, has_net);
                // An error is handled only when data should work but there is no active
                // connection; example: CDMA, airplane off, data on and no network gives true,
                // while any active connection gives false and the error is cleared instead.
                handle_error = ready && !has_net;
            }
            log.append(": ");
            clear_error = !handle_error;
        } else if (result instanceof RqojMipError || result instanceof RqojMipErrorForward || result instanceof RqojDataErrPhoneChanged) {
            log.append(": ");
            is_cdma = phoneType == null || phoneType.intValue() == TelephonyManager.PHONE_TYPE_CDMA;
            clear_error = !is_cdma;
            handle_error = is_cdma;
        } else {
            // Other requests set neither flag, so the final else drops the trace again; the
            // error-notification branch below still re-creates a builder to trace into.
            log = null;
        }

        // Set only by branches that found a code; it drives the reporting step after the type
        // dispatch.
        DataErrorCodes error_code = null;
        // True only when a new code was written to settings; on the device branch is_cdma stays
        // false, so a notification is posted there only when the code changed.
        boolean updated = false;
        if (result instanceof com.htc.mobiledata.services.RqojDataErrorNotification) {
            if (result.data != null) {
                if (log == null) log = new StringBuilder();
                log.append("err ").append(msgId);
                // -1 means the bundle had no network type, which matches neither EHRPD nor LTE.
                int rat = -1;
                if (result.data.containsKey("networkType")) {
                    rat = result.data.getInt("networkType", -1);
                    log.append(", rat").append(rat);
                }
                if (result.data.containsKey("failCause")) {
                    int fail_cause = result.data.getInt("failCause", 0);
                    log.append(", code");
                    boolean isEhrpd = false;
                    boolean isLte = false;
                    // Causes 0 and 1000 are never classified, so they take the "(x)" path and
                    // produce no error_code.
                    if (fail_cause != 0 && fail_cause != 1000) {
                        // From API 21 the public TelephonyManager constants are compared; before
                        // that the radio technology values are read from ServiceState by name, and
                        // a missing field leaves the flag false.
                        if (MobileDataUtils.getApiLevel() >= 21) {
                            isEhrpd = (rat == TelephonyManager.NETWORK_TYPE_EHRPD);
                            isLte = !isEhrpd && (rat == TelephonyManager.NETWORK_TYPE_LTE);
                        } else {
                            Integer ehrpd = MobileDataUtils.readStaticInteger("android.telephony.ServiceState", "RIL_RADIO_TECHNOLOGY_EHRPD");
                            isEhrpd = (ehrpd != null) && (ehrpd.intValue() == rat);

                            if (!isEhrpd) {
                                Integer lte = MobileDataUtils.readStaticInteger("android.telephony.ServiceState", "RIL_RADIO_TECHNOLOGY_LTE");
                                isLte = (lte != null) && (lte.intValue() == rat);
                            }
                        }
                    }
                    // Only EHRPD or LTE failures are stored and reported; failures on other
                    // network types are only traced.
                    boolean is_known = isEhrpd || isLte;
                    if (is_known) {
                        if (core != null) {
                            DataSettingKey key = isEhrpd ? DataSettingKey.DATA_ERROR_EHRPD : DataSettingKey.DATA_ERROR_LTE_ESM;
                            // A set status.error means the read failed; the error is kept for
                            // logging and status is dropped so no write happens.
                            StatusResult status = core.getSetting(key, handler.getLogTag());
                            err = status.error;
                            if (err != null) status = null;
                            if (status != null) {
                                ProviderStore prv = status.createStatus();
                                if (prv == null) {
                                    err = status.error;
                                } else {
                                    // Appends the currently stored value to the trace; any error
                                    // it sets replaces err.
                                    status.evaluate(prv, log, "under");
                                    err = status.error;
                                    // Without handle_error the stored value stays untouched and
                                    // only an ignore marker is traced.
                                    if (!handle_error)
                                        log.append(" (ignore ->)");
                                    else {
                                        log.append(" ->");
                                        // Writes only when nothing is stored or the stored code
                                        // differs; example: stored 33 and cause 33 leaves updated
                                        // false, while cause 50 stores "50" and sets updated.
                                        if (status.code == null || status.code.intValue() != fail_cause) {
                                            updated = true;

                                            // The code is stored as its decimal string; a failed
                                            // write replaces err, a successful one keeps the error
                                            // from the read.
                                            status.evaluateWithLong(prv, Integer.toString(fail_cause), null, log, "not update");
                                            if (status.error != null) {
                                                err = status.error;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Built even without a core or after a failed read, so the error can still
                        // be reported from the request alone.
                        error_code = new DataErrorCodes();
                        if (isEhrpd)
                            error_code.ehrpdErrorCode = fail_cause;
                        else
                            error_code.esmErrorCode = fail_cause;
                    } else {
                        log.append("(x)");
                    }
                    // The cause number is always traced, classified or not.
                    log.append(' ').append(fail_cause);
                }
            }
        } else if (result instanceof com.htc.mobiledata.services.RqojLteEmmCauseCode) {
            if (result.data != null) {
                if (log == null) log = new StringBuilder();
                log.append("emm ").append(msgId);
                // The service domain is only traced, never stored.
                if (result.data.containsKey("reject_srv_domain")) {
                    int dom = result.data.getInt("reject_srv_domain");
                    log.append(", dom").append(dom);
                }
                // EMM reject causes are stored under their own key with the same
                // compare-then-write rule, but with no network-type check.
                if (result.data.containsKey("rej_cause")) {
                    int fail_cause = result.data.getInt("rej_cause");
                    log.append(", rej");
                    DataSettingKey key = DataSettingKey.DATA_ERROR_LTE_EMM;

                    if (core != null) {
                        StatusResult status = core.getSetting(key, handler.getLogTag());
                        err = status.error;
                        if (err != null) status = null;
                        if (status != null) {
                            ProviderStore prv = status.createStatus();
                            if (prv != null) {
                                status.evaluate(prv, log, "under");
                                err = status.error;
                                if (handle_error) {
                                    log.append(" ->");
                                    if (status.code == null || status.code.intValue() != fail_cause) {
                                        updated = true;

                                        status.evaluateWithLong(prv, Integer.toString(fail_cause), null, log, "not update");
                                        if (status.error != null) {
                                            err = status.error;
                                        }
                                    }
                                } else {
                                    log.append(" (ignore ->)");
                                }
                            } else {
                                err = status.error;
                            }
                        }
                    }
                    error_code = new DataErrorCodes();
                    error_code.emmErrorCode = fail_cause;

                    log.append(' ').append(fail_cause);
                }
            }
        } else if (result instanceof com.htc.mobiledata.services.RqojMipError) {
            // The trace begun above is non-null here, because MIP requests always take one of the
            // first two branches.
            if (result.data != null) {
                log.append("mip ").append(msgId);
                // The MIP id is only traced; just the error code is stored.
                if (result.data.containsKey("mipId")) {
                    int id = result.data.getInt("mipId");
                    log.append(", id").append(id);
                }
                if (result.data.containsKey("errorCode")) {
                    int code = result.data.getInt("errorCode");
                    log.append(", err");
                    DataSettingKey key = DataSettingKey.DATA_ERROR_MIP;
                    if (core != null) {
                        StatusResult status = core.getSetting(key, handler.getLogTag());
                        err = status.error;
                        if (err != null) status = null;
                        if (status != null) {
                            ProviderStore prv = status.createStatus();
                            if (prv != null) {
                                status.evaluate(prv, log, "under");
                                err = status.error;
                                if (handle_error) {
                                    log.append(" ->");
                                    // Same rule as the other codes: write only when nothing is
                                    // stored or the value changed.
                                    if (status.code == null || status.code.intValue() != code) {
                                        updated = true;

                                        status.evaluateWithLong(prv, Integer.toString(code), null, log, "not update");
                                        if (status.error != null) {
                                            err = status.error;
                                        }
                                    }
                                } else {
                                    log.append(" (ignore ->)");
                                }
                            } else {
                                err = status.error;
                            }
                        }
                    }
                    error_code = new DataErrorCodes();
                    error_code.mipErrorCode = code;

                    log.append(' ').append(code);
                }
            }
        } else if (result instanceof com.htc.mobiledata.services.RqojMipErrorForward) {
            // Forward requests always build an error code, with or without bundle data; a missing
            // bundle or key means an empty target.
            log.append("fwd ").append(msgId);
            String last_forward = null;
            if (result.data != null) last_forward = result.data.getString("forwardTo");
            log.append(", to");

            DataSettingKey key = DataSettingKey.FORWARD_DATA_ERROR_MIP;

            if (core != null) {
                StatusResult status = core.getSetting(key, handler.getLogTag());
                err = status.error;
                if (err != null) status = null;
                if (status != null) {
                    ProviderStore prv = status.createStatus();
                    if (prv != null) {
                        status.evaluate(prv, log, "under");
                        err = status.error;
                        if (handle_error) {
                            log.append(" ->");
                            // Only a change between empty and non-empty rewrites the stored
                            // target; example: stored "" with new "x" writes, stored "a" with new
                            // "b" does not.
                            if (TextUtils.isEmpty(status.statusText) != TextUtils.isEmpty(last_forward)) {
                                status.evaluateWithLong(prv, last_forward, null, log, "not update");
                                if (status.error != null) {
                                    err = status.error;
                                }
                            }
                        } else {
                            log.append(" (ignore ->)");
                        }
                    } else {
                        err = status.error;
                    }
                }
            }

            // extraFlag carries the forward decision, true when a target is present and false
            // otherwise; mipErrorCode stays null.
            error_code = new DataErrorCodes();
            log.append(' ');
            if (!TextUtils.isEmpty(last_forward)) {
                error_code.extraFlag = Boolean.TRUE;
                log.append('[').append(last_forward).append(']');
            } else {
                error_code.extraFlag = Boolean.FALSE;
                // StringBuilder appends the text "null" for a null String.
                log.append((String) null);
            }
        }

        // With a code, handle_error decides how it is reported; without one, it decides which
        // display request is served.
        if (handle_error) {
            if (error_code != null) {
                // For a MIP error with no forward decision yet, the stored forward setting
                // decides: a non-empty stored target forwards, while a failed read or missing
                // store leaves forward null, which means no forwarding.
                Boolean forward = error_code.extraFlag;

                if (error_code.mipErrorCode != null) {
                    if (forward == null && core != null) {
                        DataSettingKey key = DataSettingKey.FORWARD_DATA_ERROR_MIP;

                        StatusResult status = core.getSetting(key, handler.getLogTag());
                        if (status.error != null) status = null;
                        if (status != null) {
                            ProviderStore prv = status.createStatus();
                            if (prv != null) {
                                log.append(", fwd");
                                status.evaluate(prv, log, "under");
                                if (status.error == null) {
                                    forward = Boolean.valueOf(!TextUtils.isEmpty(status.statusText));
                                }
                            }
                        }
                    }
                } else if (forward == null) {
                    // Other errors that are not MIP errors never forward.
                    forward = Boolean.FALSE;
                }
                // Forwarding replaces any notification or dialog; forward requests pass a null
                // code because they carry no MIP code.
                if (forward != null && forward.booleanValue()) {
                    String mip_error = (error_code != null && error_code.mipErrorCode != null) ? error_code.mipErrorCode.toString() : null;
                    handler.forwardToVdmc(handler.getContext(), mip_error, null);
                } else if ((is_cdma || updated) && handler.fillErrorCodes(core, error_code)) {
                    log.append(", final: ").append(error_code);
                    if (DeviceDataUtil.isSupported()) {
                        // FLAG_CANCEL_CURRENT cancels any earlier matching intent before creating
                        // a new one.
                        PendingIntent pi = handler.createRequestIntent(handler.getContext(), PendingIntent.FLAG_CANCEL_CURRENT);
                        Notification.Builder builder = new Notification.Builder(handler.getContext());
                        builder.setSmallIcon(android.R.drawable.stat_sys_warning)
                                .setWhen(0L)
                                .setContentTitle(handler.getContext().getString(R.string.mobiledata_error_notification_sprint))
                                .setContentIntent(pi);
                        Notification n = builder.build();
                        // FLAG_NO_CLEAR keeps the notification from being removed by clear-all;
                        // the clear path removes it through cancel with the same id.
                        n.flags |= Notification.FLAG_NO_CLEAR;
                        NotificationManager nm = (NotificationManager) handler.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                        if (nm != null) {
                            try {
                                // Id 1 is shared with the cancel in the clear path; a failure is
                                // kept in err so the trace gets logged.
                                nm.notify(1, n);
                            } catch (Throwable ex) {
                                err = ex;
                            }
                        } else {
                            log.append(" no-nm");
                            report_null_notifiy = true;
                        }

                        // If an error is already marked as in display, the shown error
                        // notification is refreshed with the new codes.
                        Integer ec = handler.getErrorCode(core, DataSettingKey.DATA_ERROR_IN_DISPLAY);
                        if (ec != null && ec.intValue() != 0) {
                            log.append(", (update)");
                            handler.showErrorNotification(handler.getContext(), error_code);
                        }
                    } else if (error_code.mipErrorCode != null) {
                        // Outside the device branch, MIP errors get a dialog only for known codes
                        // that are not discarded.
                        String text = getMipErrorMessage(error_code.mipErrorCode.intValue(), handler.getContext());
                        if (text != null) {
                            DataErrorNotificationDialog.showMipError(handler.getContext(), error_code.mipErrorCode.intValue(), text);
                            log.append("...");
                        }
                    }
                }
            } else if (result instanceof com.htc.mobiledata.services.RqojDataErrorDisplay) {
                // Reached with handle_error true but no code from this request; stored codes are
                // shown, and the in-display setting is set to "1" unless it already holds
                // non-empty text.
                log.append(" disp ").append(msgId);

                DataErrorCodes log_err = new DataErrorCodes();
                if (handler.fillErrorCodes(core, log_err)) {
                    log.append(", for: ").append(log_err);
                    handler.showErrorNotification(handler.getContext(), log_err);

                    StatusResult status = null;
                    boolean reset = true;
                    if (core != null) {
                        status = core.getSetting(DataSettingKey.DATA_ERROR_IN_DISPLAY, handler.getLogTag());
                        if (status.error != null) {
                            err = status.error;
                            status = null;
                        }
                    }

                    if (status != null) {
                        ProviderStore prv = status.createStatus();
                        if (prv != null) {
                            status.evaluate(prv, null, "under");
                            // A failed read or an empty value both lead to writing "1", and only
                            // that case traces "(new)".
                            if (status.error == null && !TextUtils.isEmpty(status.statusText)) reset = false;
                            else {
                                reset = true;
                                log.append(" (new)");
                            }
                            if (reset) {
                                status.evaluateWithLong(prv, "1", null, null, "not update");
                                err = status.error;
                            }
                        }
                    }
                }
            } else if (result instanceof RqojClearStoredDataErrorCode) {
                log.append(" close ").append(msgId);
                // Only the throwable returned for the in-display key is kept for logging.
                err = handler.getErrorThrowable(core, DataSettingKey.DATA_ERROR_IN_DISPLAY);
            } else if (result instanceof RqojDataErrorConnectivityChange) {
                log.append(" conn ").append(msgId);
            } else {
                log.append(" no err ").append(msgId);
            }
        } else if (clear_error) {
            // Dismisses the dialog only when an error is marked as in display, then cancels
            // notification id 1 and calls getErrorThrowable for all five error keys, ignoring
            // their results.
            log.append(" clear ").append(msgId);
            Integer ec = handler.getErrorCode(core, DataSettingKey.DATA_ERROR_IN_DISPLAY);
            if (ec != null && ec.intValue() != 0) {
                log.append(", disp").append(ec);
                DataErrorNotificationDialog.dismissErrorDialog(handler.getContext());
            }
            NotificationManager nm = (NotificationManager) handler.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                try {
                    nm.cancel(1);
                } catch (Throwable ex) {
                    err = ex;
                }
            } else {
                log.append(" no-nm");
                report_null_notifiy = true;
            }
            handler.getErrorThrowable(core, DataSettingKey.DATA_ERROR_LTE_ESM);
            handler.getErrorThrowable(core, DataSettingKey.DATA_ERROR_LTE_EMM);
            handler.getErrorThrowable(core, DataSettingKey.DATA_ERROR_EHRPD);
            handler.getErrorThrowable(core, DataSettingKey.DATA_ERROR_MIP);
            handler.getErrorThrowable(core, DataSettingKey.DATA_ERROR_IN_DISPLAY);
            // FLAG_NO_CREATE returns null when no matching intent exists, so nothing is created
            // just to be cancelled.
            PendingIntent pi = handler.createRequestIntent(handler.getContext(), PendingIntent.FLAG_NO_CREATE);
            if (pi != null) {
                try {
                    pi.cancel();
                } catch (Throwable ex) {
                    // Cancel failures are logged only in verbose mode and never set err.
                    if (ServiceRequest._ServiceComponent.isVerbose()) {
                        Log.d(handler.getLogTag(), handler.describeRequest(null, result) + " cancel pending intent", ex);
                    }
                }
            }
        } else {
            // Neither flag set, so this run produces no trace.
            log = null;
        }

        // Example: with logging and verbose mode off, a run with no caught error and a
        // NotificationManager present logs nothing.
        if (log != null && (err != null || report_null_notifiy)) {
            handler.logDebug(result, log.toString(), err);
        }
        return null;
    }

    /**
     * Returns null when the code is not in knownMipCodes or is listed in discardMipValues, logging
     * discarded codes at debug level; example: 75 or 138 give the short message, 64 the normal
     * one, 100 gives null.
     */
    private String getMipErrorMessage(int code, Context service) {
        if (isKnownMipCode(code)) {
            if (discardMipValues != null) {
                for (int discard : discardMipValues)
                    if (code == discard) {
                        Log.d(handler.getLogTag(), handler.describeRequest(null, result) + "Discard MIP-" + code + " by request");
                        return null;
                    }
            }

            int id = (code == 75 || code == 138) ? R.string.generic_mip_error_message_short : R.string.generic_mip_error_message_normal;
            return service.getString(id);
        }

        return null;
    }

    /**
     * Linear scan that stops at the first equal entry; returns false for any code not in the
     * table.
     */
    private boolean isKnownMipCode(int code) {
        boolean found = false;
        for (int i : knownMipCodes) {
            if (code == i) {
                found = true;
                break;
            }
        }
        return found;
    }
}
