/*
 * Runs one queued request for the PCO status component on a worker thread and always returns null.
 * First it loads three persisted records through the controller's service, if they are not cached
 * yet: the PCO state, the pending-request list and the enable list. It then branches on the
 * request in result. A boot-up request replays the lists and state and posts boot and status-check
 * requests. A status query is forwarded as a boot-state query, and its later answer becomes a
 * PcoState response. A status update goes to processRequest, and crash recovery or
 * enable-data-setting goes to applyPcoStatus. Each step is written into one log line, which is
 * emitted on error or when logging is wanted.
 */
package com.htc.mobiledata.services;

import android.text.TextUtils;

import com.htc.apputil.ServiceRequest;
import com.htc.apputil.WorkRequest;
import com.htc.mobiledata.DataSettingKey;

class PcoRequestProcessor extends WorkRequest {
    /**
     * The component whose record fields, posting and logging this task uses; the records it loads
     * are cached on the controller, so later tasks reuse them.
     */
    final PcoStatusComponent controller;

    PcoRequestProcessor(final PcoStatusComponent svc) {
        super();
        this.controller = svc;
    }

    /**
     * The effects are the posts, record updates and responses made through controller, plus at
     * most one debug log entry.
     */
    @SuppressWarnings("boxing")
    @Override
    public Object execute(final WorkRequest previous) {
        // forced becomes true when the stored state is anything but 0 or 1; logit decides whether
        // the log line is written when there is no error.
        boolean forced = false, logit = true;
        int payload = 0, listType = 0;
        boolean verbose, flag;
        ServiceRequest._ServiceComponent.Request value;
        StringBuilder builder = null;
        // Holds the first failure seen; later branches may replace it with their own error.
        Throwable error = null;
        MdServiceComponent source = controller.getService();
        builder = new StringBuilder();
        verbose = (controller.isLoggingEnabled() || ServiceRequest._ServiceComponent.isVerbose());
        // Without a service, payload stays 0 and no records are loaded, so the branches below skip
        // any record that is still null.
        if (source != null) {
            payload = source.notifyHost();
            // A failed load leaves the field null, so the next task tries again, and only the
            // first load failure is kept in error.
            if (controller.stateRecord == null) try {
                controller.stateRecord = new PcoStateRecord(source, DataSettingKey.PCO_STATUS, controller.getLogTag());
            } catch (Throwable e) { error = e; }
            if (controller.pListRecord == null) try {
                controller.pListRecord = new PcoListRecord(source, DataSettingKey.PCO_PENDING_DATA_REQUEST, controller.getLogTag());
            } catch (Throwable e) { if (error == null) error = e; }
            if (controller.listRecord == null) try {
                controller.listRecord = new PcoListRecord(source, DataSettingKey.PCO_ENABLE_DATA_REQUEST, controller.getLogTag());
            } catch (Throwable e) { if (error == null) error = e; }
        }

        if (result instanceof ServiceRequest._ServiceComponent.BootUpRequest) {
            builder.append("boot ").append(payload);
            Throwable lastErr;
            if (controller.pListRecord != null) {
                lastErr = controller.pListRecord.appendList("pending", builder);
                // The list is updated with null values when reading it failed or it holds
                // timestamps; the update error is assigned first, so it wins over the append
                // error.
                if (lastErr != null || controller.pListRecord.timestamps != null) {
                    Throwable updErr = controller.pListRecord.updateList(null, null, "req", builder);
                    if (error == null) error = updErr;
                }
                if (error == null) error = lastErr;
            }
            if (controller.listRecord != null) {
                lastErr = controller.listRecord.appendList("list", builder);
                if (lastErr != null || controller.listRecord.timestamps != null) {
                    Throwable updErr = controller.listRecord.updateList(null, null, "req", builder);
                    if (error == null) error = updErr;
                    // Marks that the enable list failed or had content, which later forces a
                    // status-change check.
                    listType = 1;
                }
                if (error == null) error = lastErr;
            }
            RqojPcoBootControl boot;
            (boot = new RqojPcoBootControl(result.getName() + "1.")).bootEnabled = true;
            if (controller.stateRecord != null) {
                // List errors are set aside because error is reused for the state, and they are
                // restored afterwards so that a list error takes precedence.
                Throwable listErr = error;
                error = controller.stateRecord.appendState("state", builder);
                if (error == null && controller.stateRecord.state != null) {
                    // states 0 and 1 need no forced boot
                    switch (controller.stateRecord.state.intValue()) {
                        case 0:
                        case 1: break;
                        default: forced = true;
                    }
                    boot.forceBoot = forced;
                    controller.post(boot);
                    // Cleared so that the fallback post below does not send this boot request a
                    // second time.
                    boot = null;
                    PcoStateRecord preRec = null;
                    try {
                        // The current state and its date are copied under the before-boot key,
                        // then the current state is updated with nulls. A failure to build the
                        // copy lands in lastErr. The error from updating the current state is
                        // preferred over the error from the copy.
                        preRec = new PcoStateRecord(source, DataSettingKey.PCO_STATUS_BEFORE_BOOT, controller.getLogTag());
                        lastErr = error;
                    } catch (Throwable e) { lastErr = e; }
                    if (preRec != null) lastErr = preRec.updateState(controller.stateRecord.state, controller.stateRecord.stateDate, "hist", builder);
                    error = controller.stateRecord.updateState(null, null, "upd", builder);
                    if (error == null) error = lastErr;
                }
                if (listErr != null) error = listErr;
            }
            // Reached when no state record loaded, reading the state failed or no state was
            // stored; the boot request is still posted, with forceBoot false.
            if (boot != null) {
                boot.forceBoot = forced;
                controller.post(boot);
            }
            // For example, an enable list with timestamps (listType 1) or a stored state of 2
            // (forced) posts a status-change check named with suffix "2."; otherwise logging falls
            // back to verbosity.
            if (listType != 0 || forced) {
                RqojPcoCheckStatusChange timer;
                (timer = new RqojPcoCheckStatusChange(result.getName() + "2.")).changed = true;
                timer.status = null;
                controller.post(timer);
            } else {
                logit = verbose;
            }

        } else if (result instanceof RqojPcoStatusQuery) {
            // The answer comes back later as a response carrying this query and is handled in the
            // getRequest branch. Setting builder to null suppresses any log for this step.
            RqojBootStateQuery q;
            (q = new RqojBootStateQuery(result.getName())).request = result;
            controller.post(q);
            logit = verbose;
            builder = null;

        } else if (result instanceof RqojPcoStatusUpdate) {
            builder.append("notify ").append(payload);
            // Whether to log is taken from processRequest's return value.
            logit = controller.processRequest(result, builder);

        } else if (result instanceof RqojPhoneCrashRecoverPco
            || result instanceof RqojPcoEnableDataSetting) {
            builder.append("force ").append(payload);
            // Nothing is applied unless at least one list loaded; otherwise the error is reported
            // instead.
            if (controller.pListRecord != null || controller.listRecord != null) {
                Long reqId = null;
                int mode = 0;
                // Modes: 1 cancels (crash recovery, or pcoValue not "1"); 4 when mccMnc is "PCO0";
                // 3 when lastUpdateTime is 1001; 2 otherwise. Crash recovery always passes reqId
                // 1001.
                if (result instanceof RqojPhoneCrashRecoverPco) {
                    reqId = 1001L;
                    mode = 1;
                    builder.append(" cancel-phone");
                } else if (result instanceof RqojPcoEnableDataSetting) {
                    reqId = ((RqojPcoEnableDataSetting)result).lastUpdateTime;
                    if (TextUtils.equals(((RqojPcoEnableDataSetting)result).pcoValue, "1")) {
                        if (TextUtils.equals(((RqojPcoEnableDataSetting)result).mccMnc, "PCO0")) {
                            mode = 4;
                            builder.append(" modem-");
                        } else if ((reqId = ((RqojPcoEnableDataSetting)result).lastUpdateTime) != null && reqId.intValue() == 1001) {
                            mode = 3;
                            builder.append(" ON-");
                        } else {
                            mode = 2;
                            builder.append(" PRE-ON-");
                        }
                    } else {
                        mode = 1;
                        builder.append(" cancel-");
                    }
                    // A null reqId is appended as the text "null".
                    builder.append(reqId);
                }

                error = controller.applyPcoStatus(result, mode, reqId, builder);
            } else {
                error = new IllegalStateException("unable to load list");
                logit = verbose;
            }

        } else if ((value = result.getRequest()) != null) {
            if (value instanceof RqojBootStateQuery) {
                builder.append("qry ").append(payload);
                value = ((RqojBootStateQuery)value).request;
                if (value != null && value instanceof RqojPcoStatusQuery) {
                    flag = controller.processRequest(value, builder);

                    PcoState state = new PcoState();
                    Long bootState = null;
                    try {
                        // A failed cast is caught into error and leaves bootState null, which is
                        // logged as '-'.
                        bootState = (Long) result.getResult();
                    } catch (Throwable err) { error = err; }
                    builder.append(" bootSt");
                    if (bootState != null) {
                        builder.append(bootState);
                        // oobe is true for boot states below 30; for example 25 gives true and 30
                        // gives false.
                        state.oobe = (bootState.intValue() < 30);
                    } else {
                        builder.append('-');
                    }
                    Throwable lastErr;
                    if (controller.listRecord != null) {
                        lastErr = controller.listRecord.appendList("req", builder);
                        // When the list has a date, force becomes TRUE if it has at least one
                        // timestamp and null if it has none. Without a date, force keeps its
                        // initial value.
                        if (controller.listRecord.listDate != null) {
                            if (controller.listRecord.timestamps != null && controller.listRecord.timestamps.length > 0) {
                                state.force = Boolean.TRUE;
                            } else {
                                state.force = null;
                            }
                        }
                        if (lastErr != null) error = lastErr;
                    }
                    if (controller.stateRecord != null) {
                        lastErr = controller.stateRecord.appendState("state", builder);
                        if (controller.stateRecord.stateDate != null) {
                            state.pcoId = controller.stateRecord.state;
                            // If the list gave no force, a stored state other than 0 or 1 sets it
                            // to FALSE; for example, state 2 gives FALSE and state 1 leaves it
                            // null.
                            if (state.force == null && controller.stateRecord.state != null) {
                                switch (controller.stateRecord.state.intValue()) {
                                    case 0:
                                    case 1: break;
                                    default: state.force = Boolean.FALSE;
                                }
                            }
                        }
                        if (lastErr != null) error = lastErr;
                    }

                    // The response goes to the original status query carried in the boot-state
                    // query, not to the query itself.
                    controller.respond(value, state, null);
                    logit = flag;
                } else {
                    // logit keeps its initial true here and in the two branches below, so these
                    // unexpected shapes are always logged.
                    builder.append("currupted response:").append(value);
                }
            } else {
                builder.append("illegal response:").append(value);
            }
        } else {
            builder.append("illegal request:").append(result);
        }

        // A null builder, as in the status-query branch, means no log even when an error occurred.
        if (builder != null && (error != null || logit)) {
            controller.logDebug(result, builder.toString(), error);
        }
        return null;
    }

    @Override
    public void onFinished(final boolean done) {
        controller.resume();
        controller.detach();
    }
}
