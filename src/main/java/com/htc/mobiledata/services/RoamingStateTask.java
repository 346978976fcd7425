/*
 * Handles roaming-warning work in the background. execute inspects the request held in the
 * inherited result field and, for each request type, shows or closes the area-change warning
 * dialog, shows or dismisses the roaming charge warning, and reads or writes the pending flags and
 * the roaming numeric option through the provider session. Flags are written by logValue and read
 * by readFlag, both through StatusRecorder, and the dialog listener classes call back into
 * logPendingRoaming. Each branch builds a note that goes to the owner's logDebug when a write
 * failed or logging is wanted. onFinished then resumes and detaches the owner.
 */
package com.htc.mobiledata.services;

import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.htc.apputil.ProviderSession;
import com.htc.apputil.ServiceRequest;
import com.htc.apputil.WorkRequest;
import com.htc.mobiledata.DataSettingKey;
import com.htc.mobiledata.EriHomeTable;
import com.htc.mobiledata.MobileDataFeatures;
import com.htc.mobiledata.MobileDataUtils;
import com.htc.mobiledata.dialog.RoamingChargeWarningDialog;
import com.htc.mobiledata.dialog.roamingwarning.RoamingAreaChangeWarningDialogBase;
import com.htc.mobiledata.dialog.roamingwarning.RoamingWarningDialogFactory;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

class RoamingStateTask extends WorkRequest {
    /**
     * UI component that supplies the context, host service and log tag, and that is resumed and
     * detached when the work finishes.
     */
    final RoamingUiComponent owner;

    RoamingStateTask(RoamingUiComponent parent) {
        owner = parent;
    }

    @Override
    public void onFinished(boolean success) {
        owner.resume();
        owner.detach();
    }

    @Override
    public Object execute(WorkRequest parent) {
        MdServiceComponent host = owner.getService();
        boolean needLog = false;
        StringBuilder extraNote = new StringBuilder();
        // Logging starts on when the owner or the component class asks for it; the branches below
        // may turn it off or force it on.
        if (owner.isLoggingEnabled()
            || ServiceRequest._ServiceComponent.isVerbose()
            ) {
            needLog = true;
        }

        ProviderSession session = null;
        if (host != null) {
            session = host.getProvider();
        }

        Throwable failure = null;
        int phone = 0;
        // The value from notifyHost is only printed in notes; with no host it stays 0.
        phone = host != null ? host.notifyHost() : phone;

        // result is the inherited request object. It is read again at the end for logging, and the
        // Bundle local of the same name further down is scoped to its own branch, so it does not
        // replace it there.
        Object request = result;
        if (request instanceof RqojServiceStateUpdate) {
            // only an actual area change is logged
            needLog = false;
            SlotState prev = ((RqojServiceStateUpdate)request).oldState;
            SlotState next = ((RqojServiceStateUpdate)request).newState;
            // The transition pairs the previous and new slot states for RoamingAreaState, which
            // picks the roam or home branch. If it picks neither, only "area " is noted and
            // needLog stays false.
            RoamingTransition target = new RoamingTransition(prev, next);

            RoamingAreaState rule = new RoamingAreaState();
            rule.setTarget(target);
            extraNote.append("area ");
            if (rule.shouldEnable()) {
                extraNote.append(phone);
                extraNote.append(" to roam ");
                extraNote.append(prev);
                extraNote.append(" -> ");
                extraNote.append(next);

                // These settings are only passed to the dialog and printed; a failed read stays
                // null rather than becoming false.
                Boolean roamOn = MobileDataUtils.getDataRoaming(owner.getContext(), null);
                Boolean dataOn;
                extraNote.append(" setting");
                if (host != null) {
                    // With a host, the cached value is read and the note is handed to that call;
                    // without one, the setting is read directly and appended here with
                    // appendTriState.
                    dataOn = host.getCachedMobileData(owner.getLogTag(), extraNote);
                } else {
                    dataOn = MobileDataUtils.getMobileData(owner.getContext());
                    RoamingUiComponent.appendTriState(extraNote, dataOn);
                }
                RoamingUiComponent.appendTriState(extraNote, roamOn);

                if (MobileDataFeatures.isGlobalRoamingOptionsEnabled()) {
                    Integer roamingOption = MobileDataUtils.getRoamingNumericProvider(session, null);
                    extraNote.append('p');
                    extraNote.append(next.slotId);
                    // With global roaming options, only slot 1 gets the warning dialog; moves on
                    // other slots are noted but show nothing.
                    if (next.slotId == 1) {
                        RoamingWarningDialogFactory dialogFactory = new RoamingWarningDialogFactory();
                        RoamingAreaChangeWarningDialogBase dialogBase = dialogFactory.createDialog();
                        if (dialogBase != null) {
                            Map params = new HashMap();
                            params.put("dataOn", dataOn);
                            params.put("roamingOn", roamOn);
                            // A missing roaming option is passed to the dialog as 0.
                            params.put("roamingOption", roamingOption != null ? roamingOption.intValue() : 0);
                            dialogBase.setListener(new RoamingPendingOnCallback(this, extraNote, session));
                            dialogBase.show(owner.getContext(), params);
                        }
                    }
                } else {
                    RoamingWarningDialogFactory dialogFactory = new RoamingWarningDialogFactory();
                    RoamingAreaChangeWarningDialogBase dialogBase = dialogFactory.createDialog();
                    if (dialogBase != null) {
                        Map params = new HashMap();
                        params.put("dataOn", dataOn);
                        params.put("roamingOn", roamOn);
                        dialogBase.setListener(new RoamingPendingFlipCallback(this, extraNote, session));
                        dialogBase.show(owner.getContext(), params);
                    }
                }
                // Set after either dialog path, so every move into roaming is logged even when no
                // dialog could be created.
                needLog = true;
            } else if (rule.shouldDisable()) {
                extraNote.append(phone);
                extraNote.append(" to home ");
                extraNote.append(prev);
                extraNote.append(" -> ");
                extraNote.append(next);

                // dismiss any open roaming warning dialog
                RoamingAreaChangeWarningDialogBase dialogBase = new RoamingWarningDialogFactory().createDialog();
                if (dialogBase != null) {
                    dialogBase.close(owner.getContext());
                }

                // Returning home also drops any roaming charge warning still on screen.
                RoamingChargeWarningDialog.dismissRoamingChargeWarning(owner.getContext());

                Integer option = MobileDataUtils.getRoamingNumericProvider(session, null);
                // A stored option of 2 is reset to 0 on returning home; other values, including
                // null, are kept.
                if (option != null && option.intValue() == 2) {
                    MobileDataUtils.setRoamingNumericProvider(session, null, 0, null);
                }

                logPendingRoaming(Boolean.FALSE, session, extraNote); // clear the pending roaming warning
                needLog = true;
            }

        } else if (request instanceof RqojPerTripRoamingWarningResult) {
            extraNote.append("ui response");
            // A bundle without the "result" key leaves value null, which is noted as " [null]" and
            // writes nothing. For example, a bundle holding 1 notes " [1]" and stores option 1.
            Bundle result = ((RqojPerTripRoamingWarningResult) request).resultBundle;
            Integer value = null;
            if (result != null && result.containsKey("result")) {
                value = result.getInt("result");
            }
            extraNote.append(" [");
            extraNote.append(value);
            extraNote.append(']');
            if (value != null) {
                // Only this branch sets failure, so a failed write here is logged even when
                // needLog is false.
                failure = MobileDataUtils.setRoamingNumericProvider(session, null, value.intValue(), null);
            }

        } else if (request instanceof RqojMobileSettingChanged) {
            extraNote.append("mo ");
            extraNote.append(phone);
            extraNote.append(" setting");

            Boolean dataOn;
            if (host != null) {
                dataOn = host.getCachedMobileData(owner.getLogTag(), extraNote);
            } else {
                dataOn = MobileDataUtils.getMobileData(owner.getContext());
                RoamingUiComponent.appendTriState(extraNote, dataOn);
            }
            // Without global roaming options only the pending-roaming flag matters. With them, the
            // area dialog and the charge warning are checked independently, so both can appear on
            // one change.
            if (MobileDataFeatures.isGlobalRoamingOptionsEnabled()) {
                Boolean roamOn = MobileDataUtils.getDataRoaming(owner.getContext(), null);

                Integer roamingOption = MobileDataUtils.getRoamingNumericProvider(session, null);
                // The option is appended raw, so a null option prints as "null".
                extraNote.append(roamingOption);
                // hasPendingRoaming always runs first; checkRoamingState runs, and appends its
                // note, only when a warning is pending.
                if (hasPendingRoaming(session, extraNote) && checkRoamingState(owner.getContext(), session, extraNote)) {
                    RoamingWarningDialogFactory dialogFactory = new RoamingWarningDialogFactory();
                    RoamingAreaChangeWarningDialogBase dialogBase = dialogFactory.createDialog();
                    if (dialogBase != null) {
                        Map params = new HashMap();
                        params.put("dataOn", dataOn);
                        params.put("roamingOn", roamOn);
                        params.put("roamingOption", roamingOption != null ? roamingOption.intValue() : 0);
                        dialogBase.setListener(new PendingOffCallback(this, extraNote, session));
                        dialogBase.show(owner.getContext(), params);
                    }
                }

                // The charge warning needs data and roaming both explicitly on, with null counting
                // as off, and the device actually roaming; showing it clears the charge-warning
                // pending flag.
                if (dataOn != null && dataOn.booleanValue() && roamOn != null && roamOn.booleanValue()) {
                    if (checkRoamingState(owner.getContext(), session, extraNote)) {
                        if (!MobileDataFeatures.isRoamingWarningTypeTwo()) {
                            RoamingChargeWarningDialog.showRoamingChargeWarning(owner.getContext());
                            logPendingVzw(false, session, extraNote);
                        }
                    }
                }
            } else if (hasPendingRoaming(session, extraNote)) {
                extraNote.append(" has pending");
                RoamingAreaChangeWarningDialogBase dialogBase = new RoamingWarningDialogFactory().createDialog();
                if (dialogBase != null) {
                    Map params = new HashMap();
                    params.put("dataOn", dataOn);
                    dialogBase.setListener(new PendingFlipCallback(this, extraNote, session));
                    dialogBase.show(owner.getContext(), params);
                }
            }

        } else if (request instanceof RqojCdmaEriUpdate) {
            extraNote.append("eri ");
            // A missing eri_id is read as 0.
            int eriId = ((RqojCdmaEriUpdate) request).data.getInt("eri_id", 0);
            extraNote.append('[');
            extraNote.append(eriId);
            extraNote.append(']');

            if (MobileDataFeatures.isGlobalRoamingOptionsEnabled()) {
                // Building EriState reads the previous ERI and stores eriId, so the rule receives
                // both ids and the next update sees this id as saved. Without global roaming
                // options the ERI is only noted and never stored.
                EriState state = new EriState(eriId, session, extraNote, owner.getLogTag());
                StateRule rule = new RoamingWarningAreaCheck();
                rule.setTarget(state);

                Boolean roamOn = MobileDataUtils.getDataRoaming(owner.getContext(), null);
                Integer roamingOption = MobileDataUtils.getRoamingNumericProvider(session, null);

                extraNote.append(" setting");
                Boolean dataOn;
                if (host != null) {
                    dataOn = host.getCachedMobileData(owner.getLogTag(), extraNote);
                } else {
                    dataOn = MobileDataUtils.getMobileData(owner.getContext());
                    RoamingUiComponent.appendTriState(extraNote, dataOn);
                }
                extraNote.append(roamingOption);
                extraNote.append(' ');
                if (rule.shouldEnable()) {
                    extraNote.append("area to roam ");
                    extraNote.append(state.getSavedEri());
                    extraNote.append(" -> ");
                    extraNote.append(eriId);

                    RoamingWarningDialogFactory dialogFactory = new RoamingWarningDialogFactory();
                    RoamingAreaChangeWarningDialogBase dialogBase = dialogFactory.createDialog();
                    if (dialogBase != null) {
                        Map params = new HashMap();
                        params.put("dataOn", dataOn);
                        params.put("roamingOn", roamOn);
                        params.put("roamingOption", roamingOption != null ? roamingOption.intValue() : 0);
                        dialogBase.setListener(new RoamingOnCallback(this, extraNote, session));
                        dialogBase.show(owner.getContext(), params);
                    }

                    // Unlike the mobile-setting branch, here the charge warning is shown only if
                    // its pending flag is already set, and showing it then clears that flag.
                    if (roamOn != null && roamOn.booleanValue() && dataOn != null && dataOn.booleanValue()) {
                        if (!MobileDataFeatures.isRoamingWarningTypeTwo() && hasPendingVzw(session, extraNote)) {
                            RoamingChargeWarningDialog.showRoamingChargeWarning(owner.getContext());
                            logPendingVzw(false, session, extraNote);
                        }
                    }
                } else if (rule.shouldDisable()) {
                    extraNote.append("area to home ");
                    extraNote.append(state.getSavedEri());
                    extraNote.append(" -> ");
                    extraNote.append(eriId);

                    // dismiss dialog
                    RoamingAreaChangeWarningDialogBase dialogBase = new RoamingWarningDialogFactory().createDialog();
                    if (dialogBase != null) {
                        dialogBase.close(owner.getContext());
                    }

                    RoamingChargeWarningDialog.dismissRoamingChargeWarning(owner.getContext());

                    logPendingRoaming(Boolean.FALSE, session, extraNote); // clear the pending roaming warning

                    // Uses the option read before the dialog work; a stored 2 becomes 0, as in the
                    // area-change branch.
                    if (roamingOption != null && roamingOption.intValue() == 2) {
                        MobileDataUtils.setRoamingNumericProvider(session, null, 0, null);
                    }
                }

            }

        } else if (request instanceof RqojPerTripRoamingChanged) {
            extraNote.append("rc");
            // Handled only with global roaming options on and the type-two warning variant off;
            // otherwise the note is just "rc".
            if (MobileDataFeatures.isGlobalRoamingOptionsEnabled() && !MobileDataFeatures.isRoamingWarningTypeTwo()) {
                extraNote.append(" setting");
                Boolean dataOn;
                if (host != null) {
                    dataOn = host.getCachedMobileData(owner.getLogTag(), extraNote);
                } else {
                    dataOn = MobileDataUtils.getMobileData(owner.getContext());
                    RoamingUiComponent.appendTriState(extraNote, dataOn);
                }
                Boolean roamOn = MobileDataUtils.getDataRoaming(owner.getContext(), null);
                RoamingUiComponent.appendTriState(extraNote, roamOn);
                extraNote.append(' ');

                // When data and roaming are both on and the device is roaming, the charge warning
                // is shown and its pending flag is cleared. When they are on but the device is not
                // roaming, or either setting is off or unknown, the flag is marked pending. For
                // example, dataOn true with roamOn null marks it pending.
                if (dataOn != null && dataOn.booleanValue() && roamOn != null && roamOn.booleanValue()) {
                    if (checkRoamingState(owner.getContext(), session, extraNote)) {
                        RoamingChargeWarningDialog.showRoamingChargeWarning(owner.getContext());
                        logPendingVzw(false, session, extraNote);
                    } else {
                        logPendingVzw(true, session, extraNote);
                    }
                } else {
                    logPendingVzw(true, session, extraNote);
                }
            }
        }

        // extraNote is assigned once and never null here; the note is logged with the request
        // object when a write failed or logging was wanted.
        if (extraNote != null && (failure != null || needLog)) {
            owner.logDebug(result,
                           extraNote.toString(),
                           failure);
        }
        return null;
    }

    /**
     * Stores value under key with the current time and the label "under", choosing the recorder
     * call by runtime type. Boolean and String are stored as they are, Integer is widened to Long,
     * and any other type or a null value stores nothing. A null session also skips the write. Only
     * a recorder construction failure is returned, and it is not appended to the note.
     */
    private Throwable logValue(Object value,
                               ProviderSession session,
                               Enum<?> key,
                               StringBuilder debugNote) {

        Throwable failure = null;
        StatusRecorder recorder = null;
        try {
            recorder = new StatusRecorder(key,
                                          session,
                                          owner.getLogTag());
        } catch (IllegalArgumentException e) {
            failure = e;
        } catch (UnsupportedOperationException e2) {
            failure = e2;
        }
        if (session != null
            && recorder != null) {
            if (value instanceof Boolean) {
                recorder.evaluateBooleanWithDate((Boolean)value,
                                                 new Date(),
                                                 debugNote,
                                                 "under");
            } else if (value instanceof Long) {
                recorder.evaluateLongWithDate((Long)value,
                                              new Date(),
                                              debugNote,
                                              "under");
            } else if (value instanceof Integer) {
                recorder.evaluateLongWithDate(Long.valueOf(((Integer)value).intValue()),
                                              new Date(),
                                              debugNote,
                                              "under");
            } else if (value instanceof String) {
                recorder.evaluateWithDate((String)value,
                                          new Date(),
                                          debugNote,
                                          "under");
            }
        }
        return failure;
    }

    Throwable logPendingRoaming(boolean pending,
                                ProviderSession session,
                                StringBuilder debugNote) {

        // Backs the HAS_PENDING_ROAMING_WARNING flag that hasPendingRoaming reads and the dialog
        // listeners update.
        return logValue(Boolean.valueOf(pending), session, DataSettingKey.HAS_PENDING_ROAMING_WARNING, debugNote);
    }

    private Throwable logPendingVzw(boolean pending,
                                    ProviderSession session,
                                    StringBuilder debugNote) {

        return logValue(Boolean.valueOf(pending), session, DataSettingKey.HAS_PENDING_VZW_CHARGE_WARNING, debugNote);
    }

    /**
     * Reads key and returns the recorder field matching trait: valid for Boolean, count for Long,
     * and statusText for any other class. Returns null when the recorder cannot be built, session
     * is null, or evaluate reports nothing loaded. Construction failures are appended to
     * extraNote.
     */
    private Object readFlag(ProviderSession session,
                            Enum key,
                            Class<?> trait,
                            StringBuilder extraNote,
                            String outputLabel) {

        Object result = null;
        Throwable failure = null;
        StatusRecorder recorder = null;
        try {
            recorder = new StatusRecorder(key,
                                          session,
                                          owner.getLogTag());
        } catch (IllegalArgumentException e) {
            failure = e;
            extraNote.append(", failed on read:" + failure);
        } catch (UnsupportedOperationException e2) {
            failure = e2;
            extraNote.append(", failed on read:" + failure);
        }
        if (session != null && recorder != null) {
            if (recorder.evaluate(extraNote, outputLabel)) {
                if (trait == Boolean.class) {
                    result = recorder.valid;
                } else if (trait == Long.class) {
                    result = recorder.count;
                } else {
                    result = recorder.statusText;
                }
            }
        }
        return result;
    }

    private boolean hasPendingRoaming(ProviderSession session,
                                      StringBuilder debugNote) {

        Object result = readFlag(session,
                                 DataSettingKey.HAS_PENDING_ROAMING_WARNING,
                                 Boolean.class,
                                 debugNote,
                                 "pending");
        // An unreadable or missing flag counts as not pending.
        return result == null ? false : ((Boolean)result).booleanValue();
    }

    private boolean hasPendingVzw(ProviderSession session,
                                  StringBuilder debugNote) {

        Object result = readFlag(session,
                                 DataSettingKey.HAS_PENDING_VZW_CHARGE_WARNING,
                                 Boolean.class,
                                 debugNote,
                                 "ph");
        // The same default applies here: a missing charge-warning flag means no charge warning is
        // shown on ERI updates.
        return result == null ? false : ((Boolean)result).booleanValue();
    }

    /**
     * Reports whether the device is roaming by either of two tests: GSM network roaming with phone
     * type 1, or a saved ERI that EriHomeTable marks as roaming with phone type 2. For example,
     * phone type 1 on a roaming network gives true whatever the saved ERI says. Both tests append
     * to debugNote. The ERI is read with the three-argument EriState constructor, so nothing is
     * stored here.
     */
    private boolean checkRoamingState(Context context,
                                      ProviderSession session,
                                      StringBuilder debugNote) {

        boolean result = false;
        Integer phoneType = MobileDataUtils.getPhoneType(context, null);
        debugNote.append('p');
        debugNote.append(phoneType);
        TelephonyManager primary;
        boolean gsmRoaming = false;
        try {
            primary = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            gsmRoaming = primary.isNetworkRoaming()
            && phoneType.intValue() == 1;
            debugNote.append("g");
            RoamingUiComponent.appendTriState(debugNote, gsmRoaming);
            result |= gsmRoaming;
        } catch (Throwable e) {
            Log.w(owner.getLogTag(), "", e);
        }
        EriState ri = new EriState(session, debugNote, null);
        Integer savedEri = ri.getSavedEri();
        Boolean cdmaRoaming = false;

        // Without a saved ERI, savedEriRoaming is null and the second check stays false.
        Boolean savedEriRoaming = savedEri != null ? EriHomeTable.isRoamingEri(savedEri, null) : null;
        if (savedEriRoaming != null && savedEriRoaming.booleanValue() && phoneType.intValue() == 2) {
            cdmaRoaming = true;
        }
        debugNote.append(" c");
        RoamingUiComponent.appendTriState(debugNote, cdmaRoaming);

        result |= cdmaRoaming;
        return result;
    }

}
