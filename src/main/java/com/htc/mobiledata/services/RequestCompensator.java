/*
 * Post-processing step that works in two passes. For boot-up, settings-change and SIM-change
 * results it only posts follow-up query work that carries the finished request. For work whose
 * request is one of those queries, it compares the query result with five flags stored through the
 * provider and with the current system mobile-data and roaming settings. It then decides target
 * values, applies them, stores the updated flags, and posts summary and setting events. Its
 * decisions go into one log line, which is emitted only when something changed or failed.
 */
package com.htc.mobiledata.services;

import android.text.TextUtils;
import android.util.Log;

import com.htc.apputil.ArrayStringCodec;
import com.htc.apputil.ProviderStore;
import com.htc.apputil.ServiceRequest;
import com.htc.apputil.WorkRequest;
import com.htc.mobiledata.DataSettingKey;
import com.htc.mobiledata.MobileDataFeatures;
import com.htc.mobiledata.MobileDataUtils;

import java.util.Date;
import java.util.LinkedList;

/**
 * The work is executed as a post-processing of a request.
 * - check the result
 * - apply the compensation, if needed
 * - send a report
 */
class RequestCompensator extends WorkRequest {

    RequestCompensator(final CompensationServiceComponent owner) {
        this.owner = owner;
    }

    /**
     * @return null
     */
    @Override
    public Object execute(final WorkRequest request) {
        // host may be null. Each use below then falls back to reading or writing through
        // MobileDataUtils directly.
        final MdServiceComponent host = this.owner.getService();
        StringBuilder logBuffer = new StringBuilder();

        // needLog starts from the owner's logging switch or verbose mode. Any change, error or
        // user setting below forces it on.
        boolean needLog = this.owner.isLoggingEnabled() || ServiceRequest._ServiceComponent.isVerbose();
        Throwable error = null;

        int smsTelephony = 0;
        if (host != null) {
            smsTelephony = host.notifyHost();
        }

        // These three types are first-pass results. They only post queries below, and logBuffer is
        // dropped so that nothing is logged.
        if (!(this.result instanceof ServiceRequest._ServiceComponent.BootUpRequest)
            && !(this.result instanceof RqojSettingsChangeCompensation)
            && !(this.result instanceof RqojKDDISimChange)) {

            // Setting-change results always get a service-state query, with no feature check,
            // unlike the boot-up branch.
            if (!(this.result instanceof RqojDataNumericSettingChange)
                && !(this.result instanceof RqojServiceChangeCompensation)) {

                final ServiceRequest._ServiceComponent.Request updateRequest = this.result.getRequest();
                if (updateRequest != null) {
                    if (updateRequest instanceof RqojServiceStateQuery) {
                        StatusResult historyService = null;
                        if (host != null) {
                            historyService = host.getSetting(DataSettingKey.SETTING_DATA_HOME, this.owner.getLogTag());
                            // getSetting never returns null, so only error is checked. An error
                            // means the five stored flags are neither read nor written.
                            if (historyService.error != null) {
                                // bypass to the default process
                                historyService = null;
                            }
                        }
                        logBuffer.append("process ");
                        logBuffer.append(smsTelephony);
                        final String volteState = MobileDataUtils.getVolteSupport();
                        if (volteState != null) {
                            logBuffer.append(" volte:");
                            logBuffer.append(volteState);
                        }

                        final ServiceRequest._ServiceComponent.Request stateRequest = ((RqojServiceStateQuery) updateRequest).request;
                        LinkedList<SimStateSnapshot> serviceStatus;
                        try {
                            // A result that is not a LinkedList throws ClassCastException here. It
                            // is kept as the error, and the step continues with no roaming state.
                            serviceStatus = (LinkedList<SimStateSnapshot>) this.result.getResult();
                        } catch (final Throwable runtime) {
                            needLog = true;
                            error = runtime;
                            serviceStatus = null;
                        }

                        logBuffer.append(" roam");
                        Boolean smsAskMode = null;
                        // Only the first snapshot is used. An empty or null list leaves smsAskMode
                        // null, which the branches below treat like not roaming.
                        final SimStateSnapshot simStatus = serviceStatus != null && serviceStatus.size() > 0 ? serviceStatus.get(0) : null;
                        if (simStatus != null) {
                            // dataRoaming wins. voiceRoaming is only used when dataRoaming is null.
                            smsAskMode = simStatus.dataRoaming;
                            // Each roaming flag that is consulted is logged, so one or two
                            // characters follow " roam".
                            this.owner.appendFlag(logBuffer, smsAskMode);
                            if (smsAskMode == null) {
                                smsAskMode = simStatus.voiceRoaming;
                                this.owner.appendFlag(logBuffer, smsAskMode);
                            }
                        }

                        Boolean[] decodedDate = null;
                        Boolean isDataRoamingEnabled = null;
                        Boolean isHistoryEnabled = null;
                        Boolean voiceRoamingEnabled = null;
                        Boolean smsRoamingEnabled = null;
                        Boolean dataRoamingEnabled = null;
                        if (historyService != null) {
                            // owner.cachedFlags avoids reading and decoding the record on every
                            // pass. It is cleared and set again whenever the flags are rewritten
                            // below.
                            if (this.owner.cachedFlags != null) {
                                decodedDate = this.owner.cachedFlags;
                                logBuffer.append(" (c)"); // show "have cache" in log
                            } else {
                                try {
                                    final ArrayStringCodec serviceCodec = new ArrayStringCodec(this.owner.getContext(), ':');
                                    final ProviderStore selectedRecord = historyService.createStatus();
                                    if (selectedRecord != null && historyService.evaluate(selectedRecord, null, "dn")) {
                                        // statusText is decoded with ':' as separator into a
                                        // Boolean array. A failure is kept as the error, but the
                                        // step goes on with no stored flags.
                                        decodedDate = (Boolean[]) serviceCodec.decodeObjects(historyService.statusText);
                                        this.owner.cachedFlags = decodedDate;
                                    }
                                } catch (Throwable runtime) {
                                    if (error == null) {
                                        error = runtime;
                                    }
                                }
                            }
                            // Slot order is 0 isDataRoamingEnabled, 1 isHistoryEnabled, 2
                            // voiceRoamingEnabled, 3 smsRoamingEnabled, 4 dataRoamingEnabled. A
                            // shorter array leaves the later slots null, so a two-element array
                            // fills only slots 0 and 1.
                            if (decodedDate != null) {
                                if (decodedDate.length > 0) {
                                    isDataRoamingEnabled = decodedDate[0];
                                }
                                if (decodedDate.length > 1) {
                                    isHistoryEnabled = decodedDate[1];
                                }
                                if (decodedDate.length > 2) {
                                    voiceRoamingEnabled = decodedDate[2];
                                }
                                if (decodedDate.length > 3) {
                                    smsRoamingEnabled = decodedDate[3];
                                }
                                if (decodedDate.length > 4) {
                                    dataRoamingEnabled = decodedDate[4];
                                }
                            }
                        }

                        // Current system data-roaming setting. It serves as the live counterpart
                        // of stored slot 2 in the merges and comparisons below.
                        final Boolean baseline = MobileDataUtils.getDataRoaming(this.owner.getContext(), null);
                        String updateSource = null;
                        Boolean requestedRoaming = null;
                        Boolean requestedData = null;
                        Boolean arbitrationFlag = null;
                        if (stateRequest != null && stateRequest instanceof RqojDataNumericSettingChange) {
                            // user setting
                            final String settingValue = ((RqojDataNumericSettingChange) stateRequest).settingSource;
                            // Only the exact strings "0" and "1" set requestedData. Any other or
                            // null source leaves it null.
                            if (TextUtils.equals(settingValue, "0")) {
                                requestedData = Boolean.FALSE;
                                needLog = true;
                            } else if (TextUtils.equals(settingValue, "1")) {
                                requestedData = Boolean.TRUE;
                                needLog = true;
                            }
                            arbitrationFlag = ((RqojDataNumericSettingChange) stateRequest).wasEnabled;
                            // settingGroup is read only when wasEnabled is set, so otherwise
                            // updateSource stays null and the group match below cannot apply.
                            if (arbitrationFlag != null) {
                                updateSource = ((RqojDataNumericSettingChange) stateRequest).settingGroup;
                                needLog = true;
                            }
                            requestedRoaming = ((RqojDataNumericSettingChange) stateRequest).isEnabled;
                            if (requestedRoaming != null) {
                                needLog = true;
                            }
                        }
                        logBuffer.append(' ');
                        this.owner.appendFlag(logBuffer, isDataRoamingEnabled);
                        this.owner.appendFlag(logBuffer, isHistoryEnabled);
                        this.owner.appendFlag(logBuffer, voiceRoamingEnabled);
                        this.owner.appendFlag(logBuffer, smsRoamingEnabled);
                        this.owner.appendFlag(logBuffer, dataRoamingEnabled);
                        logBuffer.append(' ');

                        // Log layout from here: 'x', the current mobile-data value (through the
                        // host this also appends the host's own markers), system roaming, a space,
                        // then requestedData, arbitrationFlag, requestedRoaming and the group in
                        // brackets.
                        logBuffer.append('x');
                        final Boolean fallbackData;
                        if (host != null) {
                            fallbackData = host.getCachedMobileData(this.owner.getLogTag(), logBuffer);
                        } else {
                            fallbackData = MobileDataUtils.getMobileData(this.owner.getContext());
                            this.owner.appendFlag(logBuffer, fallbackData);
                        }

                        this.owner.appendFlag(logBuffer, baseline);
                        logBuffer.append(' ');
                        this.owner.appendFlag(logBuffer, requestedData);
                        this.owner.appendFlag(logBuffer, arbitrationFlag);
                        this.owner.appendFlag(logBuffer, requestedRoaming);
                        if (updateSource != null) {
                            logBuffer.append('[');
                            logBuffer.append(updateSource);
                            logBuffer.append(']');
                        }

                        Boolean dataRoamingTarget;
                        Boolean smsRoamingTarget;
                        // A grouped change with wasEnabled set uses slots 3 and 4 as a saved copy.
                        // Disabling saves the previous values there and forces everything off, and
                        // enabling restores from them.
                        if (updateSource != null && updateSource.equalsIgnoreCase("smartsync") && arbitrationFlag != null) {
                            if (arbitrationFlag) {
                                // On enable, slot 4 is restored as roaming only when owner.differs
                                // finds slot 2 equal to current system roaming. Slot 3 becomes the
                                // requested mobile-data value. Both saved slots are cleared, and
                                // arbitrationFlag is dropped so it no longer steers the
                                // mobile-data merge.
                                requestedRoaming = !this.owner.differs(voiceRoamingEnabled, baseline) ? dataRoamingEnabled : requestedRoaming;
                                arbitrationFlag = null;
                                dataRoamingTarget = null;
                                smsRoamingTarget = null;
                                requestedData = smsRoamingEnabled;
                            } else {
                                requestedData = Boolean.FALSE;
                                arbitrationFlag = Boolean.FALSE;
                                requestedRoaming = Boolean.FALSE;
                                // On disable, slot 3 keeps an existing saved value or else saves
                                // slot 0, and slot 4 keeps its own or else saves slot 2. A
                                // repeated disable therefore does not overwrite the first saved
                                // copy.
                                if (smsRoamingEnabled == null) {
                                    smsRoamingTarget = isDataRoamingEnabled;
                                } else {
                                    smsRoamingTarget = smsRoamingEnabled;
                                }
                                if (dataRoamingEnabled == null) {
                                    dataRoamingTarget = voiceRoamingEnabled;
                                } else {
                                    dataRoamingTarget = dataRoamingEnabled;
                                }
                            }
                        } else {
                            // Outside the grouped case, a new user value clears the matching saved
                            // slot: requestedData clears slot 3, requestedRoaming clears slot 4,
                            // and a wasEnabled value clears both.
                            if (requestedData != null) {
                                smsRoamingTarget = null;
                            } else {
                                smsRoamingTarget = smsRoamingEnabled;
                            }
                            if (arbitrationFlag != null) {
                                smsRoamingTarget = null;
                                dataRoamingTarget = null;
                            } else {
                                dataRoamingTarget = dataRoamingEnabled;
                            }
                            if (requestedRoaming != null) {
                                dataRoamingTarget = null;
                            }
                        }

                        // intendedStatus is the mobile-data target, built from stored slot 1, the
                        // current value and arbitrationFlag. Its value selects one of the three
                        // branches below.
                        Boolean intendedStatus = this.owner.mergeFlags(isHistoryEnabled,
                            fallbackData,
                            arbitrationFlag,
                            null);
                        if (intendedStatus != null && !intendedStatus) {
                            // mobile data is disabled, so roaming and data are disabled too
                            requestedRoaming = this.owner.mergeFlags(voiceRoamingEnabled,
                                baseline,
                                requestedRoaming,
                                Boolean.FALSE);
                            requestedData = this.owner.mergeFlags(isDataRoamingEnabled,
                                null,
                                requestedData,
                                Boolean.FALSE);
                        } else if (smsAskMode != null && smsAskMode) {
                            // Roaming is known to be on. The roaming decision comes first and,
                            // when set, is passed into the mobile-data merge. Otherwise system
                            // roaming is passed instead, or slot 2 when system roaming is null.
                            requestedRoaming = this.owner.mergeFlags(voiceRoamingEnabled,
                                baseline,
                                requestedRoaming,
                                null);
                            if (requestedRoaming != null) {
                                intendedStatus = this.owner.mergeFlags(isHistoryEnabled,
                                    fallbackData,
                                    intendedStatus,
                                    requestedRoaming);
                            } else {
                                // When mobile data ends up on and no roaming value was decided,
                                // requestedData is merged with TRUE as its last argument.
                                if (intendedStatus != null && intendedStatus) {
                                    requestedData = this.owner.mergeFlags(isDataRoamingEnabled,
                                        null,
                                        requestedData,
                                        Boolean.TRUE);
                                }
                                if (baseline != null) {
                                    intendedStatus = this.owner.mergeFlags(isHistoryEnabled,
                                        fallbackData,
                                        intendedStatus,
                                        baseline);
                                } else if (voiceRoamingEnabled != null) {
                                    intendedStatus = this.owner.mergeFlags(isHistoryEnabled,
                                        fallbackData,
                                        intendedStatus,
                                        voiceRoamingEnabled);
                                }
                            }
                        } else {
                            // Not roaming, or roaming unknown: the requestedData merge drives
                            // mobile data the way roaming does in the branch above. Slot 0 is the
                            // last argument when nothing else applies.
                            requestedData = this.owner.mergeFlags(isDataRoamingEnabled,
                                null,
                                requestedData,
                                null);
                            if (requestedData != null) {
                                intendedStatus = this.owner.mergeFlags(isHistoryEnabled,
                                    fallbackData,
                                    intendedStatus,
                                    requestedData);
                            } else if (intendedStatus != null && intendedStatus) {
                                requestedData = this.owner.mergeFlags(isDataRoamingEnabled,
                                    null,
                                    requestedData,
                                    Boolean.TRUE);
                            } else if (false) {
                                intendedStatus = this.owner.mergeFlags(isHistoryEnabled,
                                    fallbackData,
                                    intendedStatus,
                                    null);
                            } else {
                                intendedStatus = this.owner.mergeFlags(isHistoryEnabled,
                                    fallbackData,
                                    intendedStatus,
                                    isDataRoamingEnabled);
                            }
                        }
                        logBuffer.append(" -> ");
                        this.owner.appendFlag(logBuffer, requestedData);
                        this.owner.appendFlag(logBuffer, intendedStatus);
                        this.owner.appendFlag(logBuffer, requestedRoaming);
                        this.owner.appendFlag(logBuffer, smsRoamingTarget);
                        this.owner.appendFlag(logBuffer, dataRoamingTarget);

                        // Summary event named after the result plus "1.". It is filled in as
                        // targets are applied and posted only if one of its fields ends up set.
                        final RqojDataSummaryConfigChange complete = new RqojDataSummaryConfigChange(this.result.getName() + "1.");

                        // Roaming is written straight to the system. A failure is logged with the
                        // request and the target but does not stop the mobile-data step.
                        if (requestedRoaming != null) {
                            complete.detailEnabled = requestedRoaming;
                            final Throwable modificationError = MobileDataUtils.setDataRoaming(this.owner.getContext(),
                                null,
                                requestedRoaming.booleanValue());
                            if (modificationError != null) {
                                final StringBuilder errorBuffer = new StringBuilder();
                                this.owner.describeRequest(errorBuffer, this.result);
                                errorBuffer.append(" compensate roaming");
                                this.owner.appendFlag(errorBuffer, requestedRoaming);
                                Log.e(this.owner.getLogTag(), errorBuffer.toString(), modificationError);
                            }
                            needLog = true;
                        }
                        if (intendedStatus != null) {
                            complete.warningEnabled = intendedStatus;
                            final Throwable modificationError;
                            if (host != null) {
                                // With a host, the write goes through preCacheSetting, so the
                                // host's cached value matches what getCachedMobileData returns later.
                                modificationError = host.preCacheSetting(intendedStatus.booleanValue(), this.owner.getLogTag(), logBuffer);
                            } else {
                                modificationError = MobileDataUtils.setMobileData(this.owner.getContext(),
                                    intendedStatus.booleanValue());
                            }
                            if (modificationError != null) {
                                final StringBuilder errorBuffer = new StringBuilder();
                                this.owner.describeRequest(errorBuffer, this.result);
                                errorBuffer.append(" compensate mobile");
                                this.owner.appendFlag(errorBuffer, intendedStatus);
                                Log.e(this.owner.getLogTag(), errorBuffer.toString(), modificationError);
                            }

                            // send event to update setting value in provider
                            final RqojDataErrSettingChange event = new RqojDataErrSettingChange(new StringBuilder()
                                .append(this.result.getName()).append("2.").toString());
                            event.settingValue = intendedStatus;
                            this.owner.post(event);

                            needLog = true;
                        }
                        // This method never writes requestedData to a system setting; it only goes
                        // into stored slot 0. When requestedData is set without a mobile-data
                        // target, the summary still carries the current value, or slot 1 if that
                        // is null.
                        if (requestedData != null) {
                            if (complete.warningEnabled == null) {
                                complete.warningEnabled = fallbackData;
                            }
                            if (complete.warningEnabled == null) {
                                complete.warningEnabled = isHistoryEnabled;
                            }
                        }

                        // The new five slots: the first three come from owner.pickFlag over the
                        // stored, current and target values, and slots 3 and 4 are the saved
                        // copies chosen above.
                        decodedDate = new Boolean[]{
                            this.owner.pickFlag(isDataRoamingEnabled, null, requestedData),
                            this.owner.pickFlag(isHistoryEnabled, fallbackData, intendedStatus),
                            this.owner.pickFlag(voiceRoamingEnabled, baseline, requestedRoaming),
                            smsRoamingTarget,
                            dataRoamingTarget
                        };
                        // The record is rewritten only when the stored flags were readable and
                        // owner.differs reports at least one changed slot.
                        if (historyService != null
                            && (this.owner.differs(isDataRoamingEnabled, decodedDate[0])
                            || this.owner.differs(isHistoryEnabled, decodedDate[1])
                            || this.owner.differs(voiceRoamingEnabled, decodedDate[2])
                            || this.owner.differs(smsRoamingEnabled, decodedDate[3])
                            || this.owner.differs(dataRoamingEnabled, decodedDate[4])
                        )) {
                            // The cache is cleared first so that a throwing write leaves no copy
                            // that disagrees with the record. It is set again only after
                            // evaluateWithDate returns.
                            this.owner.cachedFlags = null;
                            try {
                                final ArrayStringCodec serviceCodec = new ArrayStringCodec(this.owner.getContext(), ':');
                                final ProviderStore selectedRecord = historyService.createStatus();
                                if (selectedRecord != null) {
                                    historyService.evaluateWithDate(selectedRecord,
                                        serviceCodec.encodeObjects(decodedDate, true),
                                        (Date) null,
                                        null,
                                        "dn");
                                    this.owner.cachedFlags = decodedDate;
                                }
                                needLog = true;
                            } catch (Throwable runtime) {
                                if (error == null) {
                                    error = runtime;
                                }
                            }
                        }
                        // summaryEnabled is not assigned in this method, so posting depends on
                        // warningEnabled and detailEnabled.
                        if (complete.summaryEnabled != null
                            || complete.warningEnabled != null
                            || complete.detailEnabled != null) {
                            this.owner.post(complete);
                        }

                    } else if (updateRequest instanceof RqojSimStateQuery) {
                        logBuffer.append("kddi check sim ");
                        // With the CPA feature off, this branch only logs and leaves the SIM list
                        // and APN settings untouched.
                        if (MobileDataFeatures.cpaFeature.isEnabled()) {
                            final LinkedList<ApnStateInfo> simStatesList = (LinkedList<ApnStateInfo>) RqojSimStateQuery.getFirstList(this.result);
                            String kddiApn = null;
                            boolean noSim = true;
                            if (simStatesList != null) {
                                logBuffer.append(':');
                                // The scan stops at the first entry that yields a non-null APN
                                // name.
                                for (int index = 0; kddiApn == null && index < simStatesList.size(); index++) {
                                    final ApnStateInfo simInfo = simStatesList.get(index);
                                    if (simInfo != null) {
                                        Boolean apnStatus = null;
                                        // Entries with enabled TRUE and with enabled null are
                                        // examined, the latter marked FALSE. An entry with enabled
                                        // FALSE yields null and is skipped entirely.
                                        if (simInfo.enabled != null) {
                                            if (simInfo.enabled) {
                                                apnStatus = Boolean.TRUE;
                                            }
                                        } else {
                                            apnStatus = Boolean.FALSE;
                                        }
                                        if (apnStatus != null) {
                                            logBuffer.append(", simstatus:" + simInfo.slotId);
                                            CompensationServiceComponent.appendTruncated(logBuffer, simInfo.apnName);
                                            if (simInfo.slotId != null) {
                                                // Slot 1 sets noSim and the scan continues. Any
                                                // other slot takes its APN name and clears noSim.
                                                // For example, enabled entries for slot 1 and then
                                                // slot 2 end with the slot 2 APN and noSim false. A
                                                // null slotId only clears noSim.
                                                switch (simInfo.slotId.intValue()) {
                                                    case 1:
                                                        noSim = true;
                                                        break;
                                                    default:
                                                        kddiApn = simInfo.apnName;
                                                        noSim = false;
                                                        break;
                                                }
                                            } else {
                                                noSim = false;
                                            }
                                        }
                                    }
                                }
                            }

                            CompensationServiceComponent.appendTruncated(logBuffer, kddiApn);
                            logBuffer.append("noSIM:" + noSim);
                            // When no APN name was found, no APN settings update happens at all.
                            if (kddiApn != null) {
                                if (CompensationServiceComponent.matchOperatorPrefix(kddiApn) != null) {
                                    // kddi card: keep mobile data and roaming consistent
                                    logBuffer.append(" match kddi:");
                                    Boolean mobileEnabled;
                                    if (host != null) {
                                        mobileEnabled = host.getCachedMobileData(this.owner.getLogTag(), logBuffer);
                                    } else {
                                        mobileEnabled = MobileDataUtils.getMobileData(this.owner.getContext());
                                    }
                                    final Boolean dataRoamingState = MobileDataUtils.getDataRoaming(this.owner.getContext(), null);
                                    this.owner.appendFlag(logBuffer, dataRoamingState);
                                    // If only one of roaming and mobile data is known, the update
                                    // gets false. If both are known it gets their AND, so roaming
                                    // true with data false gives false.
                                    if (dataRoamingState != null || mobileEnabled != null) {
                                        MobileDataUtils.updateApnSettings(dataRoamingState != null && mobileEnabled != null
                                            ? dataRoamingState.booleanValue() && mobileEnabled.booleanValue() : false,
                                            true);
                                    }
                                } else {
                                    // other card
                                    MobileDataUtils.updateApnSettings(true, false);
                                }
                            }
                            needLog = true;
                        } else {
                            needLog = true;
                        }
                    } else {
                        // A request type this step does not handle is logged, and nothing is
                        // applied.
                        logBuffer.append(" illegal response:");
                        logBuffer.append(updateRequest);
                        needLog = true;
                    }
                } else {
                    logBuffer.append(" illegal request:");
                    logBuffer.append(this.result);
                    needLog = true;
                }
            } else {
                // pass it to query roaming state
                final RqojServiceStateQuery serviceData = new RqojServiceStateQuery(this.result.getName());
                serviceData.request = this.result;
                this.owner.post(serviceData);
                logBuffer = null;
            }
        } else {
            // Boot-up results and SIM or settings compensation results get a service-state query
            // only when mobile data is limited to home. logBuffer is cleared on every path here.
            if (MobileDataFeatures.isMobileDataOnlyForHome()) {
                // send request to query roaming state
                final RqojServiceStateQuery serviceData = new RqojServiceStateQuery(this.result.getName());
                serviceData.request = this.result;
                this.owner.post(serviceData);
                logBuffer = null;
            } else {
                logBuffer = null;
            }

            // Independent of the query above, a SIM-state query is posted when the CPA feature is
            // on, so both queries may be posted.
            if (MobileDataFeatures.cpaFeature.isEnabled()) {
                // check sim states
                final RqojSimStateQuery simCheck = new RqojSimStateQuery(this.result.getName());
                simCheck.request = this.result;
                this.owner.post(simCheck);
                logBuffer = null;
            }
        }

        // The first-pass branches set logBuffer to null, so only the second pass and the
        // illegal-input cases can log.
        if (logBuffer != null && (error != null || needLog)) {
            this.owner.logDebug(this.result,
                logBuffer.toString(),
                error);
        }
        return null;
    }

    @Override
    public void onFinished(final boolean canceled) {
        // Runs on both normal finish and cancel, and resume always runs before detach.
        this.owner.resume();
        this.owner.detach();
    }
    /**
     * Supplies the context, the flag helpers, logging and posting. It also holds cachedFlags,
     * which carries the decoded slots from one run to the next.
     */
    final CompensationServiceComponent owner;

}
