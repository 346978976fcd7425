/*
 * Turns connectivity and setting triggers into one data summary status value and stores it. A
 * trigger does no work itself: execute stamps it with the next owner sequence number and posts an
 * RqojServiceStateQuery. When that query comes back, normally only the newest one is evaluated, so
 * bursts of triggers collapse into one evaluation. Evaluation combines the airplane, mobile data
 * and roaming flags, the mobile NetworkInfo and an optional phone network bundle through a chain
 * of owner resolvers. It then writes the summary and a separate pending status through
 * ProviderStore, caching both on the owner between runs, while sb collects a log line that is
 * emitted only when something noteworthy happened.
 */
package com.htc.mobiledata.services;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.text.TextUtils;

import com.htc.apputil.ServiceRequest;
import com.htc.apputil.ProviderSession;
import com.htc.apputil.ProviderStore;
import com.htc.apputil.SystemPropertiesReader;
import com.htc.apputil.WorkRequest;
import com.htc.mobiledata.DataSettingKey;
import com.htc.mobiledata.MobileDataUtils;

import java.util.Date;
import java.util.LinkedList;

/**
 * One work item class serves both steps, the incoming trigger and the later state-query response,
 * and the type of the inherited result tells them apart.
 */
class DataSummaryTask extends WorkRequest {
    /**
     * The component whose sequence counter, skip window, cached pending status and cached summary
     * this task reads and updates.
     */
    final DataSummaryComponent owner;

    DataSummaryTask(DataSummaryComponent owner) {
        this.owner = owner;
    }

    @Override
    public Object execute(WorkRequest host) {
        // When errors is null there is no provider, notifyUi is 0, no pending setting is read, and
        // mobile data is read directly through MobileDataUtils.
        MdServiceComponent errors = owner.getService();
        // error is a force-log flag rather than a failure marker: it starts true in logging or
        // verbose mode, and any branch whose outcome must reach the final log sets it.
        boolean error = owner.isLoggingEnabled() || ServiceRequest._ServiceComponent.isVerbose();
        StringBuilder sb;
        Throwable failure = null;

        // Trigger branch: these request types only schedule an evaluation, and sb stays null so
        // nothing is logged for the trigger itself.
        if (result instanceof ServiceRequest._ServiceComponent.BootUpRequest || result instanceof RqojDataConnectionChanged
                || result instanceof RqojDataSummaryConfigChange
                || result instanceof RqojSummaryServiceUpdate || result instanceof RqojPhoneNetworkInfo) {
            // every trigger queues a state query stamped with a new sequence number
            owner.lastTimeMillis++;

            // The query carries the original trigger as request and its sequence number as
            // timestamp; the response branch compares that number with owner.lastTimeMillis.
            RqojServiceStateQuery request = new RqojServiceStateQuery(result.getName());
            request.request = result;
            request.timestamp = owner.lastTimeMillis;
            owner.post(request);
            sb = null;

        } else {
            // Response branch: result answers a request posted earlier, and only an
            // RqojServiceStateQuery is accepted; anything else is logged and skipped.
            ServiceRequest._ServiceComponent.Request request = result.getRequest();
            if (null == request) {
                sb = new StringBuilder();
                sb.append("illegal request:").append(result);
                error = true;
            } else if (!(request instanceof RqojServiceStateQuery)) {
                sb = new StringBuilder();
                sb.append("illegal response:").append(request);
                error = true;
            } else {
                final ProviderSession provider;
                final int notifyUi;
                if (null != errors) {
                    provider = errors.getProvider();
                    notifyUi = errors.notifyHost();
                } else {
                    provider = null;
                    notifyUi = 0;
                }

                // request0 is the trigger that caused this query, and its type selects the config
                // override, phone bundle and pending rules below.
                ServiceRequest._ServiceComponent.Request request0 = ((RqojServiceStateQuery) request).request;
                long timestamp = ((RqojServiceStateQuery) request).timestamp;

                sb = new StringBuilder();
                sb.append("summary ").append(notifyUi).append(':');

                // configuration changes are always evaluated, other queries only if no newer one is queued
                boolean startNext = !(null != request0 && request0 instanceof RqojDataSummaryConfigChange);
                long startTime = 0;
                if (startNext) {
                    // delta counts the triggers posted after this one. Example: queries stamped 4,
                    // 5 and 6 are queued, so when query 4 returns lastTimeMillis is 6 and delta is
                    // 2; query 4 is normally skipped, and query 6, with delta 0, is evaluated.
                    long delta = owner.lastTimeMillis - timestamp;
                    // A query newer than the counter means the counter went backwards. It is
                    // logged, for example as "corrupt6/8", the counter is reset to Long.MIN_VALUE,
                    // and the query is still evaluated.
                    if (0 > delta) {
                        sb.append("corrupt");
                        if (0 <= owner.lastTimeMillis) {
                            sb.append(owner.lastTimeMillis).append('/');
                        }
                        sb.append(timestamp);
                        owner.lastTimeMillis = Long.MIN_VALUE;

                    } else if (0 < delta) {
                        sb.append('p').append(delta);
                        // startTimeMillis marks when the first stale query in a row was skipped.
                        // Within 300 ms of that mark, further stale queries are dropped and the
                        // mark is kept; at 300 ms or later, a stale query is evaluated anyway.
                        if (0 < owner.startTimeMillis) {
                            if (300 > SystemClock.elapsedRealtime() - owner.startTimeMillis) {
                                startNext = false;
                                startTime = owner.startTimeMillis;
                                sb.append(" drop");
                            } else {
                                sb.append(" timeout");
                            }
                        } else {
                            // This is the first stale query in a row: it is skipped, the 300 ms
                            // window starts now, and the skip is forced into the log.
                            startNext = false;
                            startTime = SystemClock.elapsedRealtime();
                            error = true;
                            sb.append(" ignore");
                        }
                    }
                }
                // Any query that is evaluated resets the mark to 0, so the next stale query opens
                // a new window.
                owner.startTimeMillis = startTime;

                if (startNext) {
                    Long cachedPending = null;
                    // roamingFlag means owner.subscriptionId, the pending status, and
                    // owner.networkCode, its time stamp, are cached. While it is set the pending
                    // setting is not reread; the log shows the cache age in hex, prefixed with '-'
                    // when the stamp lies ahead of the clock.
                    if (owner.roamingFlag) {
                        cachedPending = owner.subscriptionId;
                        if (null != owner.subscriptionId) {
                            sb.append(" pending(c) ").append(owner.subscriptionId);
                            if (null != owner.networkCode) {
                                sb.append('x');
                                long elapsedRealtime = SystemClock.elapsedRealtime() - owner.networkCode;
                                if (0 > elapsedRealtime) {
                                    sb.append('-');
                                    elapsedRealtime = -elapsedRealtime;
                                }
                                sb.append(Long.toHexString(elapsedRealtime));
                            }
                        }
                    } else {
                        // With no cache, the pending status is loaded from the
                        // PENDING_SUMMARY_STATUS setting. Only an evaluation without error fills
                        // the cache and sets roamingFlag; otherwise the next run tries again.
                        StatusResult param = null;
                        if (null != errors) {
                            param = errors.getSetting(DataSettingKey.PENDING_SUMMARY_STATUS, owner.getLogTag());
                            if (null != param.error) param = null;
                        }
                        if (null != param) {
                            ProviderStore ev = param.createStatus();
                            if (null != ev) {
                                param.evaluate(ev, sb, "pending");
                                if (null == param.error) {
                                    owner.subscriptionId = cachedPending = param.code;
                                    owner.networkCode = param.elapsedTime;
                                    owner.roamingFlag = true;
                                }
                            }
                        }
                    }

                    // The three flags are logged between brackets in the order airplane, mobile
                    // data, roaming.
                    Boolean airplane = MobileDataUtils.getAirplaneMode(owner.getContext());
                    Boolean dataActive;
                    Boolean placeCheck = MobileDataUtils.getDataRoaming(owner.getContext(), null);

                    sb.append(" [");
                    owner.appendFlag(sb, airplane);
                    if (null != errors) {
                        // getCachedMobileData appends its own flag to sb, so only the other branch
                        // appends one here.
                        dataActive = errors.getCachedMobileData(owner.getLogTag(), sb);
                    } else {
                        dataActive = MobileDataUtils.getMobileData(owner.getContext());
                        owner.appendFlag(sb, dataActive);
                    }
                    owner.appendFlag(sb, placeCheck);

                    RqojDataSettingNotify notifyEvent = new RqojDataSettingNotify(result.getName());
                    boolean enableNotify = false;

                    // A config change overrides the read flags with the values it carries, each
                    // only when non-null: summaryEnabled replaces airplane, warningEnabled
                    // replaces dataActive and detailEnabled replaces placeCheck. It also marks
                    // which slots the posted RqojDataSettingNotify reports.
                    if (null != request0 && request0 instanceof RqojDataSummaryConfigChange) {
                        boolean notify = false;
                        Boolean value1 = ((RqojDataSummaryConfigChange) request0).summaryEnabled;
                        if (null != value1) {
                            notifyEvent.slot2Enabled = true;
                            enableNotify = true;
                            airplane = value1;
                            notify = true;
                        }
                        Boolean value2 = ((RqojDataSummaryConfigChange) request0).warningEnabled;
                        if (null != value2) {
                            notify = true;
                            notifyEvent.slot2Enabled = true;
                            notifyEvent.slot4Enabled = true;
                            enableNotify = true;
                            dataActive = value2;
                        }
                        Boolean value3 = ((RqojDataSummaryConfigChange) request0).detailEnabled;
                        if (null != value3) {
                            notify = true;
                            notifyEvent.slot4Enabled = true;
                            enableNotify = true;
                            placeCheck = value3;
                        }

                        if (notify) {
                            sb.append(" -> ");
                            owner.appendFlag(sb, value1);
                            owner.appendFlag(sb, value2);
                            owner.appendFlag(sb, value3);
                        }
                    }
                    sb.append(']');

                    // The state starts from dataActive alone. Only when that gives null is it
                    // derived from the mobile network information below, with the resolvers tried
                    // in turn while the state is still null.
                    Long simDataState = owner.resolveZeroIfDisabled(null, dataActive);
                    Long pendingState = null;
                    // Setting usePending to false stops the cached-pending rule further down from
                    // replacing a pending state chosen in the blocked branch.
                    boolean usePending = true;

                    if (null == simDataState) {
                        String reason = "unspecified";
                        NetworkInfo.State networkState = null;
                        NetworkInfo.DetailedState detailedState = null;
                        ConnectivityManager connectivity = (ConnectivityManager)
                                owner.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                        // A missing ConnectivityManager or mobile NetworkInfo logs "-cm" or "-ni",
                        // forces logging, and leaves networkState null, so blocked stays false.
                        if (null != connectivity) {
                            NetworkInfo networkInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                            if (null != networkInfo) {
                                reason = networkInfo.getReason();
                                networkState = networkInfo.getState();
                                detailedState = networkInfo.getDetailedState();
                                String detail = (null != detailedState) ? detailedState.name() : null;
                                owner.appendState(sb, networkState, detail);
                            } else {
                                sb.append("-ni");
                                error = true;
                            }
                        } else {
                            sb.append("-cm");
                            error = true;
                        }

                        // In verbose mode, the system property persist.mdfake.datastate can name a
                        // NetworkInfo.State such as CONNECTED. That state replaces the real mobile
                        // state for the blocked test and for mapNetworkState; an unknown name is
                        // ignored.
                        if (ServiceRequest._ServiceComponent.isVerbose()) {
                            final String FORCE = "persist.mdfake.datastate";
                            String fake = new SystemPropertiesReader().getString(FORCE);
                            if (!TextUtils.isEmpty(fake)) {
                                try {
                                    NetworkInfo.State state = Enum.valueOf(NetworkInfo.State.class, fake);
                                    if (null != state) {
                                        networkState = state;
                                        sb.append(", fake:").append(networkState.name());
                                    }
                                } catch (Throwable e) {
                                    // an unknown state name keeps the real state
                                }
                            }
                        }

                        Boolean value1 = null;
                        Integer mainType = null;
                        NetworkInfo.State subState = null;
                        NetworkInfo.State effectiveState = networkState;
                        String effectiveReason = reason;
                        boolean blocked = false;

                        // A mobile network that is DISCONNECTED with detail BLOCKED counts as
                        // blocked. Only when the trigger was an RqojPhoneNetworkInfo carrying data
                        // are its Active, Type, SubType, State, DetailedState and Reason entries
                        // read.
                        if (null != networkState && NetworkInfo.State.DISCONNECTED == networkState
                                && null != detailedState && NetworkInfo.DetailedState.BLOCKED == detailedState) {
                            blocked = true;
                            if (null != request0 && request0 instanceof RqojPhoneNetworkInfo && null != request0.data) {
                                final String KEY_IS_AVAILABLE = "Active";
                                if (request0.data.containsKey(KEY_IS_AVAILABLE)) {
                                    value1 = request0.data.getBoolean(KEY_IS_AVAILABLE);
                                }
                                final String KEY_TYPE = "Type";
                                if (request0.data.containsKey(KEY_TYPE)) {
                                    mainType = request0.data.getInt(KEY_TYPE);
                                }
                                Integer subType = null;
                                final String KEY_SUBTYPE = "SubType";
                                if (request0.data.containsKey(KEY_SUBTYPE)) {
                                    subType = request0.data.getInt(KEY_SUBTYPE);
                                }
                                NetworkInfo.State parsedState = null;
                                final String KEY_STATE = "State";
                                if (request0.data.containsKey(KEY_STATE)) {
                                    try {
                                        parsedState = Enum.valueOf(NetworkInfo.State.class,
                                                request0.data.getString(KEY_STATE));
                                    } catch (Throwable e) {
                                        // an unknown state name is treated as no state
                                    }
                                }
                                final String KEY_STATE_SUB = "DetailedState";
                                String subDetail = request0.data.getString(KEY_STATE_SUB);
                                final String KEY_REASON = "Reason";
                                String phoneReason = request0.data.getString(KEY_REASON);
                                // For example, Active false with Type 0 and SubType 13 logs " ->
                                // 0/13:" followed by the parsed state; Active true logs "(act)",
                                // and a missing number logs '-'.
                                sb.append(' ');
                                if (null != value1) {
                                    if (value1) {
                                        sb.append("(act)");
                                    } else {
                                        sb.append("->");
                                    }
                                }
                                sb.append(' ');
                                if (null != mainType) {
                                    sb.append(mainType);
                                } else {
                                    sb.append('-');
                                }
                                sb.append('/');
                                if (null != subType) {
                                    sb.append(subType);
                                } else {
                                    sb.append('-');
                                }
                                if (null != parsedState) {
                                    sb.append(':');
                                    owner.appendState(sb, parsedState, subDetail);
                                }

                                subState = parsedState;
                                // When the phone reports the connection as inactive, its state and
                                // reason replace the blocked system values for the mappings below;
                                // when it is active or unknown, the system values stay.
                                if (null != value1 && !value1) {
                                    effectiveState = parsedState;
                                    effectiveReason = phoneReason;
                                }
                            }
                        }

                        simDataState = owner.mapNetworkState(simDataState, effectiveState);

                        if (null == simDataState) {
                            // Not blocked: try resolveNineIfEnabled with the airplane flag, then
                            // the subscription code from the result list, then the active
                            // network's type and state, and finally the reason. A result that is
                            // not a LinkedList is recorded as the failure and passes a null list.
                            if (!blocked) {
                                simDataState = owner.resolveNineIfEnabled(simDataState, airplane);
                                if (null == simDataState) {
                                    LinkedList list = null;
                                    try {
                                        list = (LinkedList) result.getResult();
                                    } catch (Throwable e) {
                                        failure = e;
                                        error = true;
                                    }
                                    simDataState = owner.resolveSubscriptionCode(simDataState, list, sb);
                                }

                                if (null == simDataState) {
                                    if (null != connectivity) {
                                        NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();
                                        Integer type = null;
                                        NetworkInfo.State state = null;
                                        if (null != networkInfo) {
                                            type = networkInfo.getType();
                                            state = networkInfo.getState();
                                        }
                                        simDataState = owner.resolveActivityCode(simDataState, type, state, sb);
                                    }

                                    simDataState = owner.mapDataReason(simDataState, effectiveReason);
                                }
                            } else if (null == value1) {
                                failure = owner.buildNetworkInfoError(0);
                                if (null != request0 && request0 instanceof RqojPhoneNetworkInfo) {
                                    pendingState = Long.valueOf(-2L);
                                } else if (null != cachedPending && cachedPending.intValue() != -4
                                        && cachedPending.intValue() != -3) {
                                    pendingState = Long.valueOf(-2L);
                                } else {
                                    pendingState = Long.valueOf(-4L);
                                }
                                usePending = false;
                            } else {
                                // Blocked with an Active entry: the same airplane and subscription
                                // steps run first. If the state is still unresolved, inactive sets
                                // only the pending state from the reason, while active resolves
                                // from the phone's Type and State and falls back to the cached
                                // pending value.
                                simDataState = owner.resolveNineIfEnabled(simDataState, airplane);
                                if (null == simDataState) {
                                    LinkedList list = null;
                                    try {
                                        list = (LinkedList) result.getResult();
                                    } catch (Throwable e) {
                                        failure = e;
                                        error = true;
                                    }
                                    simDataState = owner.resolveSubscriptionCode(simDataState, list, sb);
                                }

                                if (null == simDataState) {
                                    if (!value1) {
                                        failure = owner.buildNetworkInfoError(null);
                                        pendingState = owner.mapDataReason(simDataState, effectiveReason);
                                        usePending = false;
                                    } else {
                                        simDataState = owner.resolveActivityCode(simDataState, mainType, subState, sb);
                                        if (null == simDataState) {
                                            simDataState = cachedPending;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // A cached -4 or -3 becomes -3, or -1 when the trigger was the phone info; any
                    // other cached value becomes -1. For example, cached -4 after a boot trigger
                    // gives -3. This rule also runs when dataActive alone gave the state.
                    if (usePending && null != cachedPending) {
                        switch (cachedPending.intValue()) {
                            case -4:
                            case -3:
                                if (null != request0 && request0 instanceof RqojPhoneNetworkInfo) {
                                    pendingState = Long.valueOf(-1L);
                                } else {
                                    pendingState = Long.valueOf(-3L);
                                }
                                break;
                            default:
                                pendingState = Long.valueOf(-1L);
                                break;
                        }
                    }

                    // The state is combined with the airplane and roaming flags, possibly
                    // overridden by a config change; a null result skips storing entirely.
                    Long summaryState = owner.offsetIfBothTrue(simDataState, airplane, placeCheck);
                    if (null != summaryState) {
                        if (null != provider) {
                            ProviderStore simDataClient = null;
                            Long stored = null;
                            try {
                                simDataClient = new ProviderStore("status", DataSettingKey.DATA_SUMMARY_STATUS, owner.getLogTag());
                                // owner.dataState caches the stored summary and owner.lastRequest
                                // its date. The store is loaded only while the cache is empty, and
                                // a failed load leaves stored null.
                                if (null == owner.dataState) {
                                    if (simDataClient.load(provider)) {
                                        Object date = simDataClient.getResolved(true);
                                        stored = simDataClient.getLong();
                                        sb.append(' ').append(stored);
                                        if (null != date) {
                                            sb.append('@').append(date);
                                        }
                                        owner.dataState = stored;
                                        owner.lastRequest = date;
                                    } else {
                                        sb.append(" x");
                                        failure = simDataClient.getError();
                                        stored = null;
                                    }
                                } else {
                                    sb.append(" (c)").append(owner.dataState);
                                    if (null != owner.lastRequest) sb.append('@').append(owner.lastRequest);
                                    stored = owner.dataState;
                                }
                                sb.append(" ->");
                            } catch (Throwable e) {
                                failure = e;
                            }

                            if (null != simDataClient) {
                                boolean save = false;
                                // The summary is written only on change: with nothing stored, a
                                // non-zero summary is saved; otherwise the int values are
                                // compared. Example: stored 3 and summary 3 logs "(i)3" with no
                                // write, while stored 3 and summary 5 writes 5.
                                if (null == stored) {
                                    if (null != summaryState && 0 != summaryState.intValue()) {
                                        save = true;
                                    }
                                } else if (null != summaryState) {
                                    save = stored.intValue() != summaryState.intValue();
                                }
                                if (save) {
                                    sb.append(' ').append(summaryState);
                                    // The cache is cleared before writing, so the next run reloads
                                    // from the store instead of trusting the cache.
                                    owner.dataState = null;
                                    owner.lastRequest = null;
                                    try {
                                        // A successful write sets slot3Enabled so the notify event
                                        // is posted, and forces the log.
                                        if (simDataClient.saveLongAt(provider, summaryState, (Date) null)) {
                                            notifyEvent.slot3Enabled = true;
                                            enableNotify = true;
                                            error = true;
                                        } else {
                                            sb.append(", fail");
                                            failure = simDataClient.getError();
                                        }
                                    } catch (Throwable e) {
                                        failure = e;
                                    }
                                } else {
                                    sb.append(" (i)").append(summaryState);
                                }
                            } else {
                                // No ProviderStore could be built, so the summary is only logged.
                                sb.append(" (x)").append(summaryState);
                            }

                        } else {
                            // Without a provider nothing can be stored; the summary is logged as
                            // "(e)" and logging is forced.
                            sb.append(" (e)").append(summaryState);
                            error = true;
                        }
                    }

                    // The event is posted only when a config change carried a value or the summary
                    // was written.
                    if (enableNotify) {
                        owner.post(notifyEvent);
                    }

                    // The pending status is written only when it changed, meaning exactly one of
                    // the cached and new values is null or their int values differ. Example:
                    // cached -4 and new -3 writes "-3"; both null writes nothing; a null new value
                    // is written as null text.
                    if ((null != cachedPending || null != pendingState)
                            && (null == cachedPending || null == pendingState
                            || cachedPending.intValue() != pendingState.intValue())) {
                        sb.append(" pending:").append(pendingState);
                        StatusResult vRoaming = null;
                        if (null != errors) {
                            vRoaming = errors.getSetting(DataSettingKey.PENDING_SUMMARY_STATUS, owner.getLogTag());
                            if (null != vRoaming.error) vRoaming = null;
                        }
                        if (null != vRoaming) {
                            ProviderStore vPending = vRoaming.createStatus();
                            if (null != vPending) {
                                final String text = null != pendingState ? pendingState.toString() : null;
                                vRoaming.evaluateWithLong(vPending, text, (Long) null, sb, "pending");
                            }
                        }
                        // The owner cache is updated even when the store is unavailable, and it is
                        // stamped with the current elapsed realtime, which later runs log as the
                        // cache age.
                        owner.networkCode = SystemClock.elapsedRealtime();
                        owner.subscriptionId = pendingState;
                        owner.roamingFlag = true;
                    }
                }
                // This runs for every state query response, skipped ones included, and the
                // provider may be null.
                owner.sendDataIntent(request0, provider);
            }
        }

        // Only responses log, and only when a failure was recorded or a branch forced logging.
        if (null != sb && (null != failure || error)) {
            owner.logDebug(result, sb.toString(), failure);
        }
        return null;
    }

    @Override
    public void onFinished(boolean processed) {
        // Runs after execute: resumes the owner first, then detaches it.
        owner.resume();
        owner.detach();
    }
}
