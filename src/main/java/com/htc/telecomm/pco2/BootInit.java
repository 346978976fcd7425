/*
 * Drives a stored boot stage (20, 30, 40, 50, 60, 70) in response to incoming commands.
 * postProcess picks a starting stage on the initial ApiCallRetained call from the OOBE setting and
 * the setup wizard package. For later commands it reads the stored BOOTUP value, derives a new
 * stage from the command type and writes it back. Every chosen stage is mirrored into the
 * BootStatus monitor's rebootRequired and oobeMode flags. Stages 20, 40 and 60 also submit a
 * StateParcel, and stage 30 starts a repeating NamedAlarm whose branch treats each firing as a
 * timeout.
 */
package com.htc.telecomm.pco2;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.htc.apputil2.ApiCall;
import com.htc.apputil2.ApiCallRetained;
import com.htc.apputil2.ServiceLink;
import com.htc.apputil2.SystemProperty;
import com.htc.apputil2.SystemSettingsReader;
import com.htc.apputil2.cmd.RequestInfo;
import com.htc.apputil2.cmd.ServiceBase;
import com.htc.telecomm.HtcDefinition;
import com.htc.telecomm.PcoTimerId;
import com.htc.telecomm.status.BootStatus;
import com.htc.telecomm.parcel.BootQueryCommand;
import com.htc.telecomm.parcel.BootReplayCommand;
import com.htc.telecomm.parcel.BootResetCommand;
import com.htc.telecomm.parcel.LockParcel;
import com.htc.telecomm.parcel.SetupFinishedCommand;
import com.htc.telecomm.parcel.StateParcel;

public class BootInit extends ServiceBase {
    /* Timer related */
    private static final int TIMER_PERIOD = 30 * 1000;
    /**
     * Command types returned by getOptionalClasses when not starting the service; postProcess has
     * its own branch for each except BootResetCommand and LockParcel, which fall to the final else
     * and are handled after the stored stage is read.
     */
    private static final Class[] requiredTasks = {ApiCallRetained.class, BootReplayCommand.class, BootResetCommand.class, LockParcel.class, SetupFinishedCommand.class, BootQueryCommand.class, NamedAlarm.class};
    /**
     * Monitor types; postProcess looks up the BootStatus instance through findMonitor and rewrites
     * its flags.
     */
    private static final Class[] dependentTasks = {BootStatus.class};

    @Override
    public String describe() {
        return "TcScBoot";
    }

    @Override
    public Class[] getOptionalClasses(boolean forStartService) {
        // Returns the required command list only when forStartService is false, and null for a
        // service start.
        return forStartService ? null : requiredTasks;
    }

    @Override
    public Class[] getMonitorClasses() {
        return dependentTasks;
    }

    @Override
    public ServiceLink createScheduler() {
        // Uses the owner's alternate dispatcher; with no owner there is no scheduler and null is
        // returned.
        TelecommClient s = (TelecommClient) getOwner();
        return s != null ? s.getAlternateDispatcher() : null;
    }

    @Override
    public boolean handleRequest(final ApiCall command, final RequestInfo info) {
        // Accepts every command without inspecting it; stage handling is done in postProcess.
        return true;
    }

    @Override
    public boolean postProcess(final ApiCall command, final RequestInfo info) {
        // The per-command branches set these four values, and together they decide below whether
        // the BOOTUP record is opened, read and written; bootStage stays null when no branch picks
        // a stage.
        Integer oobe = null;
        Long bootStage = null;
        boolean doSet = false;
        boolean doQuery = false;

        final TelecommClient s = (TelecommClient) getOwner();
        if (command instanceof ApiCallRetained) {
            info.logBuffer.append(" init");
            oobe = readOobeStatus(command, info);

            // Starts at 30 and drops to 20 only when OOBE reads null or 0 and the setup wizard
            // package is installed as a system app; each missing link in that chain (no pm, no pi,
            // no ai, not sys) is logged and keeps 30.
            bootStage = 30l;
            if (oobe == null || oobe == 0) {
                PackageManager pm = null;
                try {
                    // Exceptions from the package lookups are swallowed and treated like a missing
                    // result.
                    pm = getContext().getPackageManager();
                } catch (Throwable e) {
                }
                if (pm != null) {
                    PackageInfo pkg = null;
                    try {
                        pkg = pm.getPackageInfo("com.htc.android.htcsetupwizard", 0);
                    } catch (Throwable e) {
                    }
                    if (pkg != null) {
                        ApplicationInfo app = pkg.applicationInfo;
                        if (app != null) {
                            final boolean isSystemApp = (app.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
                            if (isSystemApp) {
                                bootStage = 20l;
                            } else {
                                info.logBuffer.append(" (not sys)");
                            }
                        } else {
                            info.logBuffer.append(" (no ai)");
                        }
                    } else {
                        info.logBuffer.append(" (no pi)");
                    }
                } else {
                    info.logBuffer.append(" (no pm)");
                }
            }

            updateBootFlags(command, bootStage);

            // Stage 20 submits a pinned, inactive StateParcel with suffix "1."; stage 30 starts
            // the repeating 30-second timer.
            switch (bootStage.intValue()) {
                case 20:
                    sendBootCommand(command, "1.", true, false);
                    break;

                case 30:
                    setTimer(command, true);
                    break;

                default:
                    break;
            }

            // The stored stage is read on this path only in debug mode; otherwise the code below
            // writes bootStage without reading and logs " set to ".
            doSet = isDebug();
            info.enabled = true;
        } else if (command instanceof BootStatus) {
            // Asks for both a read and a write; the stored stage, when present, is copied into the
            // flags further down.
            BootStatus bootStatus = (BootStatus) findMonitor(BootStatus.class);
            final Boolean smState = bootStatus.isValid();
            if (smState == null) {
                info.logBuffer.append(" reload");
            }
            doQuery = true;
            doSet = true;
        } else if (command instanceof BootReplayCommand) {
            // Re-submits the replayed command as a fresh ApiCallRetained with the same name,
            // extras and timestamp, so it goes through the init branch again; with no flag or
            // stage set here, no record is opened.
            ApiCallRetained cmd = new ApiCallRetained(command.getName());
            cmd.extras = command.extras;
            cmd.timestamp = command.timestamp;
            submit(cmd);
            info.enabled = false;
        } else if (command instanceof SetupFinishedCommand) {
            // setTimer(false) goes through scheduleAlarm with the same timer id the repeating
            // alarm uses.
            setTimer(command, false);
            doQuery = true;
            doSet = true;
        } else if (command instanceof NamedAlarm) {
            info.logBuffer.append(" timeout");
            doQuery = true;
            doSet = true;
        } else if (command instanceof BootQueryCommand) {
            info.logBuffer.append(" query");
            doQuery = true;
            doSet = true;
        } else {
            // BootResetCommand, LockParcel and any other type only request a write; their stage is
            // chosen after the read below.
            doSet = true;
        }

        // The BOOTUP record is opened only when a branch asked for a read or a write or picked a
        // stage; BootReplayCommand sets none of these and skips it.
        if (doSet || doQuery || bootStage != null) {
            final RequestState req = s.createRequest(HtcDefinition.PROVIDER_FIELD_STATUS.BOOTUP, describe());
            if (req != null && req.error == null) {
                if (doSet || doQuery) {
                    Throwable err = null;
                    Long stageDb = null;
                    try {
                        // A failed read records req.error and leaves stageDb null, so the
                        // branches below treat it as "no stored stage".
                        if (req.read(info.logBuffer, null)) {
                            stageDb = req.numericValue;
                        } else {
                            err = req.error;
                        }
                    } catch (Throwable e) {
                        err = e;
                    }

                    // Processing continues with stageDb null after an error; the error is logged
                    // only if info.enabled is already true.
                    if (err != null) {
                        info.error = err;
                        if (info.enabled) {
                            logError(command, "unable to query", info.error);
                        }
                        info.logBuffer.append('x');
                    }

                    // For query-type commands, a missing stage or one below 30 triggers a fresh
                    // OOBE read; a positive value moves to 30 and restarts the timer by calling
                    // setTimer off, then on.
                    if (doQuery && (stageDb == null || stageDb.intValue() < 30)) {
                        oobe = readOobeStatus(command, info);

                        if (oobe != null && oobe > 0) {
                            bootStage = 30l;
                            setTimer(command, false);
                            setTimer(command, true);
                        }
                    }

                    if (command instanceof BootStatus) {
                        if (stageDb != null) {
                            updateBootFlags(command, stageDb);
                        }
                    } else if (command instanceof BootResetCommand) {
                        // A reset lifts a missing or pre-30 stage to 30 and leaves higher stages
                        // alone (bootStage stays null, so the sync branch runs), then restarts the
                        // timer in every case.
                        if (stageDb == null) {
                            bootStage = 30l;
                        } else if (stageDb.intValue() < 30) {
                            bootStage = 30l;
                        }

                        setTimer(command, false);
                        setTimer(command, true);
                    } else if (command instanceof LockParcel) {
                        final boolean locked = ((LockParcel) command).locked;
                        // Locked moves to 60 unless the stored stage is already above 60 (70 stays
                        // 70); unlocked writes 50 whatever is stored.
                        if (locked) {
                            if (stageDb == null || stageDb.intValue() <= 60) {
                                bootStage = 60l;
                            }
                        } else { // unlocked
                            bootStage = 50l;
                        }
                    } else if (command instanceof SetupFinishedCommand) {
                        // Missing or below 40 becomes 40, and 41 to 70 becomes 70; exactly 40 or
                        // above 70 keeps any stage chosen earlier. Example: stored 60 gives 70,
                        // stored 30 gives 40.
                        if (stageDb == null) {
                            bootStage = 40l;
                        } else if (stageDb.intValue() < 40) {
                            bootStage = 40l;
                        } else if (40 < stageDb.intValue() && stageDb.intValue() <= 70) {
                            bootStage = 70l;
                        }
                    } else if (command instanceof NamedAlarm) {
                        // On a timer firing, a missing stage becomes 40 only if OOBE now reads
                        // positive; anything below 40 becomes 40, and 40 or above is kept.
                        if (stageDb == null) {
                            // missing stage
                            final Integer oobe2 = readOobeStatus(command, info);
                            bootStage = (oobe2 != null && oobe2 > 0) ? Long.valueOf(40l) : bootStage;
                        } else if (stageDb.intValue() < 40) {
                            bootStage = 40l;
                        }
                    } else if (command instanceof BootQueryCommand) {
                        // Hands the stored stage, possibly null, back to the caller; any stage
                        // chosen above is still written below.
                        deliver(command, stageDb, null);
                    }

                    if (bootStage != null) {
                        updateBootFlags(command, bootStage);
                        // Stage 40 submits an unpinned, inactive StateParcel with suffix "2.";
                        // stage 60 submits one with suffix "3." and active set.
                        switch (bootStage.intValue()) {
                            case 40:
                                sendBootCommand(command, "2.", false, false);
                                break;

                            case 60:
                                sendBootCommand(command, "3.", false, true);
                                break;

                            default:
                                break;
                        }
                    } else {
                        // keep the boot flags in sync with the stored stage
                        BootStatus bootStatus = (BootStatus) findMonitor(BootStatus.class);
                        final Boolean smState = bootStatus.isValid();
                        // Flags are rewritten only while BootStatus is not marked valid, using the
                        // stored stage (null clears both flags).
                        if (!sameBoolean(smState, Boolean.TRUE)) {
                            updateBootFlags(command, stageDb);
                        }
                    }
                }

                if (bootStage != null) {
                    // " set to " marks a write with no prior read; " -> " marks a stage derived
                    // after a read.
                    if (!doSet && !doQuery) {
                        info.logBuffer.append(" set to ");
                    } else {
                        info.logBuffer.append(" -> ");
                    }

                    info.logBuffer.append(bootStage);
                    // A failed write records req.error, but the result is still reported.
                    if (!req.write(bootStage.toString(), null, null, info.logBuffer, describe())) {
                        info.logBuffer.append("(x)");
                        info.error = req.error;
                    }
                    info.enabled = true;
                }
            } else {
                info.logBuffer.append(" no boot status");
                // Opening the BOOTUP record failed or returned nothing; its error, if any, is
                // reported and nothing is read or written.
                info.error = (req != null) ? req.error : null;
                info.enabled = true;
            }
        }
        // Returns false on every path.
        return false;
    }

    /**
     * Reads the OOBE setting from system settings and defaults to 0 when it is unset; returns null
     * only if reading throws, after recording the error in info.
     */
    private Integer readOobeStatus(final ApiCall command, final RequestInfo info) {
        // OOBE status
        Integer oobe = null;
        try {
            SystemSettingsReader systemSettingsReader = new SystemSettingsReader(getContext());
            // API 21 and later read device_provisioned; older releases read setup_wizard_has_run.
            if (Build.VERSION.SDK_INT >= 21) {
                oobe = systemSettingsReader.getIntOrDefault(3, "device_provisioned", 0);
            } else {
                oobe = systemSettingsReader.getIntOrDefault(1, "setup_wizard_has_run", 0);
            }
        } catch (final Throwable e) {
            info.error = e;
            Log.e(describe(), describeTo((StringBuilder) null, command) + " unable to get oobe status", e);
        }
        if (oobe != null) {
            info.logBuffer.append(oobe);
        }

        // In debug mode a non-empty persist.mdfake.oobe_run property forces 0, logged as [fake0],
        // so the unprovisioned path can be exercised.
        if (isDebug() && !TextUtils.isEmpty(new SystemProperty().getProperty("persist.mdfake.oobe_run"))) {
            oobe = 0;
            info.logBuffer.append("[fake");
            info.logBuffer.append(oobe);
            info.logBuffer.append(']');
        }

        return oobe;
    }

    private void setTimer(final ApiCall command, final boolean startTimer) {
        final TelecommClient server = (TelecommClient) getOwner();

        Throwable err = null;
        // Both branches use one id, the TIMER_ID_ROSIE ordinal offset by DEFAULT_LIMIT, so on and
        // off calls share the same alarm id.
        final int timerId = PcoTimerId.TIMER_ID_ROSIE.ordinal() + HtcDefinition.DEFAULT_LIMIT;
        if (startTimer) {
            // Start schedules NamedAlarm to repeat every TIMER_PERIOD, which is 30,000 ms.
            err = server.scheduleRepeatingAlarm(timerId, NamedAlarm.class, false, TIMER_PERIOD, false, false);
        } else {
            err = server.scheduleAlarm(timerId, NamedAlarm.class);
        }

        // The outcome is logged only in strict or debug mode; on failure the throwable is attached
        // only in debug mode, otherwise only the message is logged.
        boolean report = isStrict() || isDebug();
        if (report) {
            final StringBuilder reason = new StringBuilder();
            describeTo(reason, command);
            if (err == null) {
                reason.append(" timer ");
                reason.append(startTimer ? "ON" : "OFF");
            } else {
                reason.append(" fail to issue ");
                reason.append(startTimer ? "start" : "stop");
                reason.append(" command");

                report = isDebug();
            }

            Log.d(describe() + "Tmr", reason.toString(), report ? err : null);
        }
    }

    /**
     * Maps a stage onto two flags: 60 and above sets rebootRequired, 30 and below sets oobeMode,
     * and null clears both. Example: 20 gives oobeMode true, 40 gives both false, 70 gives
     * rebootRequired true.
     */
    private void updateBootFlags(final ApiCall command, final Long stage) {
        final boolean isStable = stage != null && stage.intValue() >= 60;
        final boolean isConfiguring = stage != null && stage.intValue() <= 30;

        final BootStatus bootStatus = (BootStatus) findMonitor(BootStatus.class);
        final Boolean smState = bootStatus.isValid();
        // updateMonitor runs only when BootStatus is not marked valid or a flag actually changes,
        // so repeated calls with the same stage publish nothing new.
        if (!sameBoolean(smState, Boolean.TRUE) || bootStatus.rebootRequired != isStable || bootStatus.oobeMode != isConfiguring) {
            bootStatus.rebootRequired = isStable;
            bootStatus.oobeMode = isConfiguring;
            updateMonitor(BootStatus.class, true, command);
        }
    }

    /**
     * Submits a StateParcel named after the command plus the suffix, so a name abc with suffix
     * "2." becomes abc2.; a null name stays null, and the timestamp is copied from the command.
     */
    private void sendBootCommand(final ApiCall command, final String suffix, final boolean pinned, final boolean onCall) {
        String name = command.getName();
        name = (name != null) ? ((suffix != null) ? (name + suffix) : name) : name;

        final StateParcel cmd = new StateParcel(name);
        cmd.pinned = pinned;
        cmd.active = onCall;
        cmd.timestamp = command.timestamp;
        submit(cmd);
    }
}
