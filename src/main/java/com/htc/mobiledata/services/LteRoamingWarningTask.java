/*
 * Applies a requested LTE roaming warning setting. It loads the stored bit string for the domestic
 * or international warning key, overlays the requested bits, stores the merged result only if some
 * bit changed, and then posts an RqojDataSettingNotify. execute works on the inherited result and
 * does nothing unless that is an RqojLteRoamingWarningSetting; it always returns null. onFinished
 * resumes and then detaches the component, whether or not the task was cancelled.
 */
package com.htc.mobiledata.services;

import com.htc.apputil.ProviderStore;
import com.htc.apputil.ServiceRequest;
import com.htc.apputil.WorkRequest;
import com.htc.mobiledata.DataSettingKey;
import com.htc.mobiledata.MobileDataUtils;

import java.util.Date;

class LteRoamingWarningTask extends WorkRequest {

    final LteRoamingWarningComponent component;

    LteRoamingWarningTask(final LteRoamingWarningComponent component) {
        super();
        this.component = component;
    }

    @Override
    public Object execute(final WorkRequest task) {
        Throwable anr = null;
        final MdServiceComponent service = component.getService();
        // This flag is also set later, when a changed value is written, so every write gets
        // logged.
        boolean isDebug = component.isLoggingEnabled() || ServiceRequest._ServiceComponent.isVerbose();
        StringBuilder sbLog = null;

        if (result instanceof RqojLteRoamingWarningSetting) {
            sbLog = new StringBuilder();
            StatusResult status = null;
            final int conf;
            if (service != null) {
                // When isEnabled is true, DataSettingKey.LTE_DATA_WARNING_DOMESTIC is chosen;
                // otherwise the international key is used.
                status = service.getSetting(
                        ((RqojLteRoamingWarningSetting) result).isEnabled ? DataSettingKey.LTE_DATA_WARNING_DOMESTIC
                                : DataSettingKey.LTE_DATA_WARNING_INTERNATIONAL,
                        component.getLogTag());
                anr = status.error;
                // On a read failure, the error is kept for logging and status is dropped, so no
                // merge or write happens.
                if (anr != null) {
                    status = null;
                }
                // The returned count is only logged.
                conf = service.notifyHost();
            } else {
                conf = 0;
            }
            sbLog.append("conf ").append(conf);
            if (status != null) {
                final ProviderStore store = status.createStatus();
                if (store != null) {
                    final String newSettingStr = ((RqojLteRoamingWarningSetting) result).settingSource;
                    // After this call, status.error and status.statusText are taken as the current
                    // stored state.
                    status.evaluate(store, sbLog, "under");
                    boolean needNotify = false;
                    String valueBits = null;
                    if (status.error != null) {
                        anr = status.error;
                    } else {
                        final Boolean[] settingsNow = MobileDataUtils
                                .parseBooleanBits(status.statusText);
                        final Boolean[] settingsNew = MobileDataUtils
                                .parseBooleanBits(newSettingStr);
                        if (settingsNow != null || settingsNew != null) {
                            final int bitLen = Math.max(settingsNow != null ? settingsNow.length : 0,
                                    settingsNew != null ? settingsNew.length : 0);
                            if (bitLen > 0) {
                                // merge the requested bits over the current ones
                                final Boolean[] array = new Boolean[bitLen];
                                // Each position takes the requested bit if there is one, and keeps
                                // the stored bit otherwise. needNotify turns true on the first
                                // requested bit that differs from, or has no, stored counterpart,
                                // and it is never reset. Example: stored [false,false] and
                                // requested [false,true,true] give [false,true,true].
                                for (int i = 0; i < bitLen; i++) {
                                    final Boolean originBit = component.valueAt(i, settingsNow);
                                    final Boolean newBit = component.valueAt(i, settingsNew);
                                    if (newBit != null) {
                                        array[i] = newBit;
                                        if (originBit != null) {
                                            if (newBit.booleanValue() != originBit.booleanValue()) {
                                                needNotify = true;
                                            }
                                        } else {
                                            needNotify = true;
                                        }
                                    } else {
                                        array[i] = originBit;
                                    }
                                }
                                // Only a change produces a formatted value, a write and a
                                // notification.
                                if (needNotify) {
                                    valueBits = MobileDataUtils.formatBooleanBits(array, true);
                                }
                            }
                        }
                    }
                    sbLog.append(" + ");
                    if (newSettingStr != null) {
                        sbLog.append('[').append(newSettingStr).append(']');
                    } else {
                        sbLog.append(newSettingStr);
                    }
                    if (needNotify) {
                        sbLog.append(" = ");
                        if (valueBits != null) {
                            sbLog.append('[').append(valueBits).append(']');
                        } else {
                            sbLog.append(valueBits);
                        }
                        // A failed write is recorded for the log, but the notification below is
                        // still posted.
                        status.evaluateWithDate(store, valueBits, (Date) null, sbLog, "not update");
                        if (status.error != null) {
                            anr = status.error;
                        }
                        final RqojDataSettingNotify notify = new RqojDataSettingNotify(result.getName());

                        notify.notifyFlag = true;

                        // The message matches the chosen key: National when isEnabled is true,
                        // International otherwise.
                        if (((RqojLteRoamingWarningSetting) result).isEnabled) {
                            notify.notifyMessage = "roamWarningLteNational";
                        } else {
                            notify.notifyMessage = "roamWarningLteInternational";
                        }
                        component.post(notify);
                        isDebug = true;
                    }
                }
            }

        }

        // Nothing is logged when result is not a warning setting request, because sbLog stays
        // null.
        if (sbLog != null && (anr != null || isDebug)) {
            component.logDebug(result, sbLog.toString(), anr);
        }
        return null;
    }

    @Override
    public void onFinished(final boolean wasCanceled) {
        // Runs even after a cancel: it resumes first, then detaches.
        component.resume();
        component.detach();
    }

}
