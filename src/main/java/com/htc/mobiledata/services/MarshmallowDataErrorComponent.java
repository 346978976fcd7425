/*
 * Takes data-error requests and service-state query results and hands each to a
 * ServiceRequestHandler created by createTask. Each kind of error code (display, MIP, forwarded
 * MIP, LTE EMM, EMM allow, LTE ESM, eHRPD) has its own stored-setting wrapper, created lazily by
 * initErrorHandlers and shared with the handler through package-private fields. The helpers turn
 * stored codes into dialog text, post or cancel the persistent notification that reopens the
 * dialog, filter MIP codes through a fixed list and the phone config, and forward MIP codes to
 * another package.
 */
package com.htc.mobiledata.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.htc.apputil.ServiceRequest;
import com.htc.apputil.WorkRequest;
import com.htc.config.store.ConfigReader;
import com.htc.mobiledata.DataSettingKey;
import com.htc.mobiledata.MobileDataService;
import com.htc.mobiledata.R;
import com.htc.mobiledata.config.MobileDataConfig;
import com.htc.mobiledata.dialog.DataErrorNotificationDialog;

/**
 * Data error notifications and their dialog from API 23 on: each event is evaluated against the
 * service state (ServiceRequestHandler), and each kind of error code is kept in its own stored
 * setting.
 */
public class MarshmallowDataErrorComponent extends ServiceRequest._ServiceComponent {

    /**
     * getRequestTypes and getResultTypes return these shared static arrays themselves, so changing
     * an element would change it for every instance.
     */
    private static final Class[] requestTypes = {
        RqojDataErrorNotification.class, ServiceRequest._ServiceComponent.BootUpRequest.class,
        RqojLteEmmCauseCode.class, RqojDataErrSettingChange.class,
        RqojDataErrorDisplay.class, RqojClearStoredDataErrorCode.class,
        RqojDataErrorConnectivityChange.class, RqojMipError.class, RqojMipErrorForward.class,
        RqojDataErrPhoneChanged.class, RqojDataErrLocalization.class
    };
    private static final Class[] resultTypes = {RqojServiceStateQuery.class};

    /** MIP codes that have a dialog message. */
    private static final int[] knownMipCodes = {64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78,
        79, 80, 81, 82, 88, 89, 90, 96, 97, 98, 99, 104, 105, 106, 107, 128, 129, 130, 131, 132, 133, 134,
        135, 136, 137, 138};

    /**
     * Each field stays null until initErrorHandlers creates it; the helpers that read them treat
     * null as no stored code.
     */
    LongKeyedState displayError;
    LongKeyedState mipError;
    StringKeyedState mipForwardError;
    LongKeyedState lteEmmError;
    LongKeyedState lteEmmAllowError;
    LongKeyedState lteEsmError;
    LongKeyedState ehrpdError;

    @Override
    public String getLogTag() {
        return "MdScDtErr2";
    }

    @Override
    protected Class[] getRequestTypes() {
        return requestTypes;
    }

    @Override
    protected Class[] getResultTypes() {
        return resultTypes;
    }

    @Override
    public WorkRequest createTask() {
        return new ServiceRequestHandler(this);
    }

    /**
     * Creates the handlers not created yet; returns the first failure.
     */
    final synchronized Throwable initErrorHandlers(MdServiceComponent ms) {
        // Creation stops at the first failing setting; fields already made are kept and the rest
        // stay null, so a later call retries only those, and synchronized stops two threads from
        // both creating a field.
        try {
            if (displayError == null)
                displayError = new LongKeyedState(ms, DataSettingKey.DATA_ERROR_IN_DISPLAY, getLogTag());
            if (mipError == null)
                mipError = new LongKeyedState(ms, DataSettingKey.DATA_ERROR_MIP, getLogTag());
            if (mipForwardError == null)
                mipForwardError = new StringKeyedState(ms, DataSettingKey.FORWARD_DATA_ERROR_MIP, getLogTag());
            if (lteEmmError == null)
                lteEmmError = new LongKeyedState(ms, DataSettingKey.DATA_ERROR_LTE_EMM, getLogTag());
            if (lteEmmAllowError == null)
                lteEmmAllowError = new LongKeyedState(ms, DataSettingKey.DATA_ERROR_LTE_EMM_ALLOW, getLogTag());
            if (lteEsmError == null)
                lteEsmError = new LongKeyedState(ms, DataSettingKey.DATA_ERROR_LTE_ESM, getLogTag());
            if (ehrpdError == null)
                ehrpdError = new LongKeyedState(ms, DataSettingKey.DATA_ERROR_EHRPD, getLogTag());
        } catch (Throwable t) {
            return t;
        }
        return null;
    }

    /**
     * Drops the stored code of the handler.
     */
    final Throwable loadErrorHandler(LongKeyedState handler, String name, StringBuilder log) {
        // A missing handler is not an error and returns null.
        if (handler == null)
            return null;
        Throwable ret = handler.describe(name, log);
        // Writing null clears the stored code; a describe failure is returned before an update
        // failure.
        Throwable hook = handler.update(null, null, name, log);
        return (ret != null) ? ret : hook;
    }

    /**
     * Loads the stored forward target.
     */
    final Throwable loadForwardHandler(StringKeyedState handler, String name, StringBuilder log) {
        return (handler != null) ? handler.describe(name, log) : null;
    }

    /**
     * The dialog text of the stored codes, or null when none is stored.
     */
    final String buildErrorSummary(StringBuilder log) {
        // Only the ESM, EMM, eHRPD and MIP settings feed the text; the display and EMM allow
        // settings are not read here.
        DataErrorCodes codes = new DataErrorCodes();
        codes.esmErrorCode = readCode(lteEsmError);
        codes.emmErrorCode = readCode(lteEmmError);
        codes.ehrpdErrorCode = readCode(ehrpdError);
        codes.mipErrorCode = readCode(mipError);
        if (!codes.hasErrorCode())
            return null;
        if (log != null)
            log.append(", for: ").append(codes);
        StringBuilder text = new StringBuilder();
        // For example, ESM 5 and MIP 67 give the title line, then "LTE: ESM-5", then "MIP: 67",
        // each ending in a newline.
        text.append(getContext().getString(R.string.mobiledata_error_notification_sprint)).append("\n");
        if (codes.esmErrorCode != null || codes.emmErrorCode != null) {
            text.append("LTE:");
            if (codes.esmErrorCode != null)
                text.append(" ESM-").append(codes.esmErrorCode);
            if (codes.emmErrorCode != null)
                text.append(" EMM-").append(codes.emmErrorCode);
            text.append("\n");
        }
        if (codes.ehrpdErrorCode != null)
            text.append("EHRPD: ").append(codes.ehrpdErrorCode).append("\n");
        if (codes.mipErrorCode != null)
            text.append("MIP: ").append(codes.mipErrorCode).append("\n");
        return text.toString();
    }

    private static Integer readCode(LongKeyedState handler) {
        // A failing describe counts as no code, and the stored long is narrowed to an int.
        if (handler == null || handler.describe(null, null) != null || handler.key == null)
            return null;
        return handler.key.intValue();
    }

    /**
     * Posts (or cancels) notification 1, which opens the dialog through event 34. A missing
     * NotificationManager is returned as a DataErrorException.
     */
    final Throwable postOrCancelNotification(boolean post, StringBuilder log) {
        Context context = getContext();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without the system service nothing is posted or cancelled.
        if (nm == null) {
            if (log != null)
                log.append(" no-nm");
            return new DataErrorException();
        }
        // The explicit intent and request code 34 are the same for both branches, so the cancel
        // branch finds the PendingIntent that posting created.
        Intent intent = new Intent("com.htc.mobiledata.intent.REQUEST");
        intent.setPackage(context.getPackageName());
        intent.setClass(context, MobileDataService.class);
        intent.putExtra("event", 34);
        try {
            if (post) {
                // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for this intent before
                // the notification is built.
                PendingIntent pi = PendingIntent.getService(context, 34, intent,
                        PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                Notification n = new Notification.Builder(context)
                        .setSmallIcon(android.R.drawable.stat_sys_warning)
                        .setWhen(0L)
                        .setContentTitle(context.getString(R.string.mobiledata_error_notification_sprint))
                        .setContentIntent(pi)
                        .build();
                // FLAG_NO_CLEAR keeps the notification from being dismissed by clearing all
                // notifications.
                n.flags |= Notification.FLAG_NO_CLEAR;
                nm.notify(1, n);
            } else {
                nm.cancel(1);
                // FLAG_NO_CREATE returns null when no such PendingIntent exists, so cancelling
                // never creates one.
                PendingIntent pi = PendingIntent.getService(context, 34, intent,
                        PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
                if (pi != null)
                    pi.cancel();
            }
        } catch (Throwable t) {
            return t;
        }
        return null;
    }

    final void showErrorDialog(Context context, String err) {
        DataErrorNotificationDialog.showErrorMessage(context, err);
    }

    /**
     * The dialog text of a known MIP code not listed in discardMipValues, else null.
     */
    final String getMipErrorMessage(int code, ServiceRequest._ServiceComponent.Request request) {
        boolean known = false;
        // The whole list is scanned with no early exit; known ends true when any entry equals
        // code.
        for (int i : knownMipCodes)
            known |= (i == code);
        if (!known)
            return null;
        ConfigReader phone = MobileDataConfig.getPhoneConfig();
        // With no phone config or no discardMipValues entry, no known code is discarded.
        int[] discard = (phone != null) ? phone.loadConfig("discardMipValues", (int[]) null) : null;
        if (discard != null) {
            for (int i : discard)
                if (i == code) {
                    logDebug(request, "Discard MIP-" + code + " by request", null);
                    return null;
                }
        }
        // Codes 75 and 138 get the short message; every other known code gets the normal one.
        int id = (code == 75 || code == 138) ? R.string.generic_mip_error_message_short : R.string.generic_mip_error_message_normal;
        return getContext().getString(id);
    }

    /**
     * Sends the MIP error code to the product that takes it over.
     */
    final Throwable forwardMipError(Context context, String toProduct, String errorCode, StringBuilder log) {
        if (log != null)
            log.append(" forwarding to ").append(toProduct).append(" errorCode:").append(errorCode);
        Intent intent = new Intent("com.htc.phone.action.miperror");
        intent.setPackage(toProduct);
        intent.putExtra("errorCode", errorCode);
        final MdServiceComponent ms = getService();
        // Without the service component the error is returned as an UnsupportedOperationException
        // instead of being thrown.
        return (ms != null) ? ms.forwardIntent(intent, "com.htc.permission.APP_DEFAULT")
                : new UnsupportedOperationException("no shared existed");
    }

    final Integer getBundleInt(Bundle data, String key) {
        // getInt alone would give 0 for a missing key; checking containsKey makes a missing key or
        // null bundle give null.
        return (data != null && data.containsKey(key)) ? Integer.valueOf(data.getInt(key)) : null;
    }

    final void appendBoolean(StringBuilder log, Boolean value) {
        // Logs 1 for true, 0 for false and - for null.
        log.append((value != null) ? (value.booleanValue() ? '1' : '0') : '-');
    }

    /**
     * Logs the number, or - for null.
     */
    static void appendInteger(StringBuilder log, Integer value) {
        if (value != null)
            log.append(value.intValue());
        else
            log.append('-');
    }
}
