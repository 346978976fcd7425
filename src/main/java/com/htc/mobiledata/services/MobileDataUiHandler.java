/*
 * Runs one work item for the mobile data UI service. Boot, SIM change, data service state update
 * and recheck events may post SIM-state or service-state queries through the owning service, while
 * airplane mode goes straight to evaluation. Replies to those queries become a notification flag
 * word: bit 2 when no SIM or APN check is met, bit 4 when the service snapshot's rssi is not 0,
 * and bit 1 when airplane mode is on. That word is compared with the value cached on the owner, or
 * with the status store when nothing is cached, and is written back when the compared bits differ.
 * Counters, the last reply time and the cache all live on the owning service, so they persist
 * across handler instances.
 */
package com.htc.mobiledata.services;

import android.os.SystemClock;

import com.htc.apputil.DateFormatter;
import com.htc.apputil.ProviderStore;
import com.htc.apputil.ServiceRequest;
import com.htc.apputil.WorkRequest;
import com.htc.mobiledata.DataSettingKey;
import com.htc.mobiledata.MobileDataUtils;

import java.util.Date;
import java.util.LinkedList;

class MobileDataUiHandler extends WorkRequest {
	final MobileDataUiService owningService;

	MobileDataUiHandler(MobileDataUiService owner) {
		owningService = owner;
	}

	@Override
	public Object execute(WorkRequest work) {
		boolean stamp;
		final MdServiceComponent module = owningService.getService();
		Throwable exc = null;
		final StringBuilder debug = new StringBuilder();
		StatusResult status = null;
		int hostMarker = 0;

		// stamp decides whether the debug text is logged without an error; branches below force it
		// true for illegal input or a changed value.
		stamp = owningService.isLoggingEnabled() || ServiceRequest._ServiceComponent.isVerbose();

		if (module != null) {
			status = module.getSetting(DataSettingKey.GRAYOUT_DATA_SETTING,
					owningService.getLogTag());
			exc = status.error;
			// A status that carries an error is discarded, so nothing is evaluated for this item,
			// but the error is still logged at the end.
			if (exc != null) {
				status = null;
			}

			hostMarker = module.notifyHost();
		}

		if (status != null) {
			// evaluate event
			long notifFlags = 0;

			long mask = 0;
			boolean evaluate = false;
			// The single-pass loop lets each branch break straight to the shared evaluation; event
			// branches break before the reply checks are reached.
			do {
				if (result instanceof ServiceRequest._ServiceComponent.BootUpRequest) {
					debug.append("boot ");
					debug.append(hostMarker);
					RqojSimStateQuery query;
					query = new RqojSimStateQuery(result.getName() + "1.");
					owningService.post(query);
					// queryCount counts only SIM-state queries; the SIM reply branch compares it
					// with responseCount to spot stale replies.
					++owningService.queryCount;

					if (owningService.isGsmCsOnly(debug)) {
						RqojServiceStateQuery svq;
						svq = new RqojServiceStateQuery(result.getName() + "2.");
						owningService.post(svq);
					}

					break;
				} else if (result instanceof RqojMobileDataSimChange) {
					debug.append("simU ");
					debug.append(hostMarker);
					if (!owningService.getHostService()) {
						RqojSimStateQuery query;
						query = new RqojSimStateQuery(result.getName() + "3.");
						owningService.post(query);
						++owningService.queryCount;
						debug.append(" query ");
						debug.append(owningService.queryCount);
					}

					break;
				} else if (result instanceof RqojMobileDataAirplaneMode) {
					debug.append("air ");
					debug.append(hostMarker);

					if (!owningService.getHostService()) {
						evaluate = true;
					}
					break;
				} else if (result instanceof RqojDataServiceStateUpdate) {
					debug.append("dssU ");
					debug.append(hostMarker);

					if (owningService.isGsmCsOnly(debug)) {
						RqojServiceStateQuery query;
						query = new RqojServiceStateQuery(result.getName() + "4.");
						owningService.post(query);
					} 

					break;
				} else if (result instanceof RqojMobileDataUiRecheck) {
					debug.append("re ");
					debug.append(hostMarker);

					if (!owningService.getHostService()) {
						RqojSimStateQuery query;
						query = new RqojSimStateQuery(result.getName() + "5.");
						owningService.post(query);
						++owningService.queryCount;
						debug.append(" query ");
						debug.append(owningService.queryCount);
					}

					break;
				}

				// begin evaluation
				ServiceRequest._ServiceComponent.Request req = result.getRequest();
				if (req == null) {
					debug.append(" illegal request:");
					debug.append(result);
					stamp = true;
					break;
				}

				if (req instanceof RqojSimStateQuery) {
					debug.append("simR ");
					debug.append(hostMarker);
					++owningService.responseCount;
					debug.append(" resp ");
					debug.append(owningService.responseCount);
					boolean action = true;

					long now;
					now = SystemClock.elapsedRealtime();

					// within 600 ms of the last accepted response, older responses are dropped
					if (owningService.lastResponseTime != null) {
						// Example: three queries posted, and reply number 2 arrives 200 ms after
						// the last accepted one, so 2 < 3 drops it; a reply 700 ms later is
						// accepted whatever the counts are.
						if (now - owningService.lastResponseTime < 600) {
							if (owningService.responseCount < owningService.queryCount) {
								action = false;

								debug.append(" drop until ");
								debug.append(owningService.queryCount);
							}
						} else {
							debug.append('/');
							debug.append(owningService.queryCount);
						}
					}

					// Only accepted replies move the timestamp, so dropped replies do not stretch
					// the 600 ms window.
					if (action) {
                        owningService.lastResponseTime = now;
                    }

					if (!action) {
						break;
					}
					LinkedList simStates, apnStates;
					simStates = RqojSimStateQuery.getSecondList(result);
					apnStates = RqojSimStateQuery.getFirstList(result);
					boolean checkSims = true;
					boolean checkApns;
					// With a host service, neither list is checked, so evaluate stays false and
					// nothing is compared or written; with two or more APN entries, SIMs are
					// skipped.
					if (owningService.getHostService()) {
						checkApns = false;
						checkSims = false;
					} else if (apnStates != null) {
						checkSims = apnStates.size() < 2;
						checkApns = true;
					} else {
						checkApns = true;
					}
					if (checkSims || checkApns) {
						boolean met = false;

						if (apnStates != null || simStates != null) {
							debug.append(':');
						}

						if (checkSims && simStates != null) {
							SimStateInfo sim;
							for (int index = 0; !met && index < simStates.size(); index++) {
								sim = (SimStateInfo) simStates.get(index);
								if (sim != null) {
									debug.append(' ');
									debug.append(sim);
									// A null enabled value is skipped; only an explicit false with
									// hasHost() counts as met, and the loop stops at the first
									// match.
									if (sim.enabled != null && !sim.enabled) {
										met = sim.hasHost();
									}
								}
							}
						}

						if (checkApns && apnStates != null) {
							ApnStateInfo apn;
							for (int index = 0; !met && index < apnStates.size(); index++) {
								apn = (ApnStateInfo) apnStates.get(index);
								if (apn != null) {
									debug.append(' ');
									debug.append(apn);
									met = apn.isEnabled();
								}
							}
						}

						evaluate = true;
						// Example: no match gives notifFlags 2 and mask 2, so bit 2 joins the
						// comparison; a match gives 0, which clears bit 2.
						notifFlags = !met ? 2 : 0;
						mask = 2;
					}
					break;
				} else if (req instanceof RqojServiceStateQuery) {
					debug.append("dssR ");
					debug.append(hostMarker);
					// Service-state replies are ignored unless the cs-only property is 1.
					if (!owningService.isGsmCsOnly(debug)) {
						break;
					}
					mask = 4;

					LinkedList results = null;
					try {
						results = (LinkedList) result.getResult();
					} catch (Throwable ex) {
						exc = ex;
						stamp = true;
					}

					// When no list could be read, bit 4 stays clear yet evaluation still runs with
					// mask 4, and UnsupportedOperationException is logged if nothing else was
					// caught.
					if (results != null) {
						debug.append(" *");
						debug.append(results.size());
						SimStateSnapshot snap = null;
						boolean mets = false;
						// Only the first snapshot is examined: rssi 0 counts as met, while an
						// empty list, a null snapshot or a null rssi all set bit 4.
						do {
							if (results.size() > 0) {
								snap = (SimStateSnapshot) results.get(0);
							}
							if (snap == null) {
								debug.append(" noS");
								break;
							}

							if (snap.rssi == null) {
								debug.append(" noD");
								break;
							}

							debug.append(" in");
							debug.append(snap.rssi.intValue());
							switch (snap.rssi) {
							case 0:
								mets = true;
								break;
							default:
								break;
							}
						} while (false);

						if (!mets) {
							notifFlags = 4;
						}
					} else {
						if (exc == null) {
							exc = new UnsupportedOperationException("Not supported");
						}
					}
					evaluate = true;
					break;
				} else {
					debug.append(" illegal response:");
					debug.append(req);

					stamp = true;
					break;
				}
			} while (false);

			if (evaluate) {
				// When the cs-only property is not 1, bit 4 is still compared but is never set
				// here, so a stored bit 4 is cleared on the next change. A null builder skips the
				// debug append.
				long checkMask = !owningService.isGsmCsOnly(null) ? mask | 4 : mask;

				// flight mode
				Boolean airplane = MobileDataUtils.getAirplaneMode(owningService.getContext());
				// Example: an unmet SIM reply with airplane mode on and cs-only set gives
				// notifFlags 2|1 = 3 and fullMask 1|2 = 3.
				long fullMask = 1 | checkMask;
				if (airplane != null && airplane) {
					notifFlags |= 1;
				}

				// check cache
				Long rv = null;
				boolean changed;
				ProviderStore store;
				// Once a value is cached, the store is not read again; cacheDirty carries over as
				// changed so that a write that failed earlier is retried.
				if (owningService.cachedValue != null) {
					debug.append(" cache");
					if (owningService.cacheDirty) {
						debug.append("(d)");
					}
					debug.append(' ');
					debug.append(owningService.cachedValue);
					if (owningService.cachedStamp != null) {
						debug.append('@');
						// The stamp is a Date from the store path or an elapsed-realtime long from
						// the write path; the long is shown as its age in hex, with '-' if
						// negative.
						if (owningService.cachedStamp instanceof Date) {
							debug.append(new DateFormatter(null)
									.formatLog((Date) owningService.cachedStamp));
						} else if (owningService.cachedStamp instanceof Long) {
							debug.append('x');
							long age = SystemClock.elapsedRealtime()
									- (Long) owningService.cachedStamp;
							if (age < 0) {
								debug.append('-');
								age = -age;
							}
							debug.append(Long.toHexString(age));
						} else {
							debug.append('@');
							debug.append(owningService.cachedStamp);
						}
					}
					rv = owningService.cachedValue;
					changed = owningService.cacheDirty;
					store = null;
				} else {
					// Without a cache, the stored code is read once and remembered together with
					// the status time, even when it is null.
					store = status.createStatus();
					if (store != null) {
						status.evaluate(store, debug, "under");
						exc = status.error != null ? status.error : exc;
						rv = status.code;

						owningService.cachedValue = rv;
						owningService.cachedStamp = status.elapsedTime;
					} else {
						exc = status.error;
					}
					changed = false;
				}

				debug.append(" -> ");
				debug.append(notifFlags);

				boolean inter;
				if (rv != null) {
					long common = rv;
					// Only bits inside fullMask are compared, and stored bits outside it are kept.
					// Example: rv 0x13, fullMask 3, notifFlags 1 gives 3 != 1, so notifFlags
					// becomes 0x11.
					if ((common & fullMask) != (notifFlags & fullMask)) {
						changed = true;
						notifFlags |= (common & ~fullMask);
						inter = notifFlags == 0;
					} else {
						inter = false;
					}
				} else {
					if (notifFlags != 0) {
						changed = true;
					}
					// rv is null only when no cache existed, so cachedValue is null here and inter
					// is true.
					inter = owningService.cachedValue == null;
				}

				if (changed) {
					String v = null;
					// Zero is written as a null value, which clears the stored setting.
					if (notifFlags != 0) {
						v = Long.toString(notifFlags);
					}

					if (store == null) {
						store = status.createStatus();
					}

					// The cache is updated before the write; a failed write or a missing store
					// marks it dirty so that the next evaluation rewrites it.
					owningService.cachedValue = notifFlags;
					owningService.cachedStamp = SystemClock.elapsedRealtime();
					owningService.cacheDirty = false;

					if (store != null) {
						status.evaluateWithLong(store, v, (Long) null, debug, "not update");
						if (status.error != null) {
							exc = status.error;
							owningService.cacheDirty = true;
						}
					} else {
						owningService.cacheDirty = true;
					}

					stamp = true;
				}

				// A setting notify is posted only when every flag ended up clear or no stored
				// value existed.
				if (inter) {
					RqojDataSettingNotify settingNotify;
					settingNotify = new RqojDataSettingNotify(result.getName());
					settingNotify.slot2Enabled = true;

					owningService.post(settingNotify);
				}
			}
		}

		// debug is never null here; the text is logged when an error occurred or stamp is set.
		if (debug != null && (exc != null || stamp)) {
			owningService.logDebug(result, debug.toString(), exc);
		}
		return null;
	}

	@Override
	public void onFinished(boolean reschedule) {
		owningService.resume();
		owningService.detach();
	}

}
