/*
 * Handles each result delivered to its BootUiComponent: boot, PCO, power-on UI, SIM and
 * dialog-result events update one shared BootWarningState and, when due, open the boot warning
 * dialog. The state hangs on owner.statusHolder and is created under the owner's lock, so all runs
 * for that owner share one shown flag and one stored dontShow setting. A boot event clears shown,
 * a power-on or SIM event opens the dialog unless setup is pending or it already opened without a
 * quick boot, and a dialog result writes the user's choice back. Each run builds one short log
 * line, and onFinished resumes and then detaches the owner.
 */
package com.htc.mobiledata.services;

import android.content.Context;
import android.os.Bundle;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.htc.apputil.ServiceRequest;
import com.htc.apputil.WorkRequest;
import com.htc.mobiledata.DataSettingKey;
import com.htc.mobiledata.MobileDataUtils;
import com.htc.mobiledata.dialog.bootwarning.BootWarningDialogBase;
import com.htc.mobiledata.dialog.bootwarning.BootWarningDialogFactory;

import java.util.HashMap;

/**
 * Opens the boot data-charge warning once a boot (again on a quick boot) when the setup is done,
 * and keeps the dialog's "don't show again" answer.
 */
class BootWarningHandler extends WorkRequest {
    final BootUiComponent owner;

    BootWarningHandler(BootUiComponent owner) {
        this.owner = owner;
    }

    @Override
    public Object execute(WorkRequest work) {
        StringBuilder log = new StringBuilder();
        Throwable cause = null;
        BootWarningState state;
        // Locking on owner keeps two concurrent runs from each creating a BootWarningState, which
        // would lose one run's shown flag.
        synchronized (owner) {
            if (owner.statusHolder == null)
                owner.statusHolder = new BootWarningState();
            state = owner.statusHolder;
        }
        MdServiceComponent ms = owner.getService();
        // The setting is bound at most once and only while the service exists; a failed
        // construction leaves dontShow null, so the dialog gets dontShowAgain false and a dialog
        // result is not stored.
        if (state.dontShow == null && ms != null) {
            try {
                state.dontShow = new LongKeyedState(ms, DataSettingKey.BOOTUP_WARNING, owner.getLogTag());
            } catch (Throwable t) {
                cause = t;
            }
        }

        // A new boot clears shown, so the next power-on or SIM event may open the warning again.
        if (result instanceof ServiceRequest._ServiceComponent.BootUpRequest) {
            log.append("boot");
            state.shown = false;
        } else if (result instanceof RqojPcoBootControl) {
            log.append("pco f");
            owner.appendFlag(log, ((RqojPcoBootControl) result).forceBoot);
            log.append(" b");
            owner.appendFlag(log, ((RqojPcoBootControl) result).bootEnabled);
        } else if (result instanceof RqojPowerOnUi || result instanceof RqojBootWarningSIM) {
            boolean quickBoot = false, setup = false;
            if (result instanceof RqojPowerOnUi) {
                log.append("ui f");
                owner.appendFlag(log, ((RqojPowerOnUi) result).forceUi);
                log.append(" s");
                owner.appendFlag(log, ((RqojPowerOnUi) result).showUi);
                // forceUi comes while the setup wizard has not run; the warning waits for it
                setup = ((RqojPowerOnUi) result).forceUi;
                quickBoot = ((RqojPowerOnUi) result).showUi;
            } else
                log.append("sim");
            // During setup nothing opens; once shown, only a quick boot (showUi) opens it again.
            // For example, shown true with showUi false logs " (shown)" and skips the dialog.
            if (setup)
                log.append(" (setup)");
            else if (state.shown && !quickBoot)
                log.append(" (shown)");
            else {
                BootWarningDialogBase dialog = new BootWarningDialogFactory().create();
                if (dialog == null)
                    log.append(" none");
                else {
                    Long dontShow = null;
                    if (state.dontShow != null) {
                        Throwable described = state.dontShow.describe("dontShow", log);
                        // Only the first error of the run is kept as the cause; later ones still
                        // appear in the log text.
                        if (cause == null)
                            cause = described;
                        dontShow = state.dontShow.key;
                    }
                    HashMap params = new HashMap();
                    params.put("dataOn", MobileDataUtils.getMobileData(owner.getContext()));
                    params.put("isQuickBoot", Boolean.valueOf(quickBoot));
                    // Only a stored value other than 0 reports don't show again; an unset key or 0
                    // reports false.
                    params.put("dontShowAgain", Boolean.valueOf(dontShow != null && dontShow.longValue() != 0L));
                    // the data SIM's IMSI, whose MCC/MNC picks the carrier's link
                    try {
                        Long dataSub = MobileDataUtils.getDefaultDataSubId();
                        TelephonyManager phone = (TelephonyManager) owner.getContext().getSystemService(Context.TELEPHONY_SERVICE);
                        // Without a valid default data subscription the device-wide
                        // TelephonyManager is queried; any failure here only records the cause,
                        // and the dialog still opens without an imsi entry.
                        if (dataSub != null && dataSub.longValue() != SubscriptionManager.INVALID_SUBSCRIPTION_ID)
                            phone = phone.createForSubscriptionId(dataSub.intValue());
                        params.put("imsi", phone.getSubscriberId());
                    } catch (Throwable t) {
                        if (cause == null)
                            cause = t;
                    }
                    dialog.showIfNeeded(owner.getContext(), params);
                    // Set after showIfNeeded returns, so a second power-on or SIM event this boot
                    // without a quick boot logs " (shown)".
                    state.shown = true;
                }
            }
        } else if (result instanceof RqojBootWarningResult) {
            log.append("result ").append(((RqojBootWarningResult) result).message);
            Bundle data = result.data;
            // The answer is stored as 1 for true and 0 for false; without a bound setting or a
            // dontShow entry it is dropped.
            if (data != null && data.containsKey("dontShow") && state.dontShow != null) {
                Throwable described = state.dontShow.describe("dontShow", log);
                Throwable updated = state.dontShow.update(data.getBoolean("dontShow") ? 1L : 0L, null, "update", log);
                // An update error takes precedence over a describe error.
                if (cause == null)
                    cause = (updated != null) ? updated : described;
            }
        }

        // The line is logged when an error occurred or when logging or verbose mode is on.
        if (cause != null || owner.isLoggingEnabled() || ServiceRequest._ServiceComponent.isVerbose())
            owner.logDebug(result, log.toString(), cause);
        return null;
    }

    @Override
    public void onFinished(boolean succeeded) {
        // The succeeded flag is ignored; the owner is resumed and detached either way.
        owner.resume();
        owner.detach();
    }
}
