/*
 * Runs one work item for the OMA CP service. Event items either do setup directly (boot, decode
 * queueing) or post a SIM-state query that carries the event as its origin. When the reply
 * arrives, the origin decides whether a broadcast is sent and how records are processed. Provider
 * operations collected by the owner's helpers go into one list that is applied as a single batch
 * after dispatch. Boot-state replies re-post a waiting decode request, and decode replies continue
 * through decodeAndRequeue.
 */
package com.htc.mobiledata.services;

import android.content.Intent;
import android.os.SystemClock;

import com.htc.apputil.KeyManager;
import com.htc.apputil.IntentForwarder;
import com.htc.apputil.ProviderSession;
import com.htc.apputil.ServiceRequest;
import com.htc.apputil.WorkRequest;
import com.htc.mobiledata.MobileDataFeatures;
import com.htc.mobiledata.MobileDataUtils;
import com.htc.omacp.OmaCPBootReceiver;

import java.util.ArrayList;
import java.util.LinkedList;

class OmaCpRequestHandler extends WorkRequest {
	final SvcpOmaCP owningService;

	OmaCpRequestHandler(SvcpOmaCP owner) {
		owningService = owner;
	}

	@Override
	public Object execute(WorkRequest work) {
		boolean stamp;
		final MdServiceComponent module = owningService.getService();
		Throwable exc = null;
		StringBuilder debug = new StringBuilder();

		stamp = owningService.isLoggingEnabled() || ServiceRequest._ServiceComponent.isVerbose();

		// h stays null when there is no module, and the helpers below receive it as is.
		ProviderSession h = null;
		int hostMarker = 0;
		if (module != null) {
			hostMarker = module.notifyHost();
			h = module.getProvider();
		}

		// Filled by the owner's helpers during dispatch and applied in one batch afterwards.
		ArrayList ops = new ArrayList();

		// begin evaluation
		do {
			// Boot: the first error wins; a throw from clearOmaCpTimes or a seq-number error is
			// kept only if the redirect step reported none.
			if (result instanceof ServiceRequest._ServiceComponent.BootUpRequest) {
				debug.append("init ");
				debug.append(hostMarker);
				owningService.setComponentEnabled(null, false, debug);
				exc = owningService.applyRedirectState(null, debug);

				try {
					stamp = owningService.clearOmaCpTimes(result, h, stamp, debug);
				} catch (Throwable ex) {
					if (exc == null) {
						exc = ex;
					}
				}

				Throwable priorExc = owningService.updateSeqNo(null, debug);
				if (exc == null) {
					exc = priorExc;
				}
				break;
			}

			if (result instanceof RqojOmaCpOnOff) {
				debug.append("rework ");
				debug.append(hostMarker);
				exc = owningService.applyRedirectState(((RqojOmaCpOnOff) result).onOffState, debug);

				debug.append(" check");
				RqojSimStateQuery query = new RqojSimStateQuery(result.getName());
				query.request = result;
				owningService.post(query);
				break;
			}

			if (result instanceof RqojOmaCpBootUp) {
				debug.append("boot ");
				debug.append(hostMarker);
				// The query is posted only when CP is not persisted; cpReady changes only the
				// debug text.
				if (!((RqojOmaCpBootUp) result).cpPersisted) {
					if (((RqojOmaCpBootUp) result).cpReady) {
						debug.append(" (quick)");
					}

					RqojSimStateQuery query = new RqojSimStateQuery(result.getName());
					query.request = result;
					owningService.post(query);
				} else {
					debug.append(" oobe");
				}
				break;
			}

			if (result instanceof RqojOmaCPintent) {
				debug.append("rx-intent ");
				debug.append(hostMarker);

				// force is true when the platform check differs from installFlag; a query follows
				// only when the host service is also not on, and stamp false silences logging
				// unless an error occurs.
				boolean force = MobileDataFeatures.isMarshmallowOrLaterWithContext(owningService
						.getContext()) != ((RqojOmaCPintent) result).installFlag;
				Boolean svc = owningService.getHostService();
				if (force && (svc == null || !svc)) {
					RqojSimStateQuery query = new RqojSimStateQuery(result.getName());
					query.request = result;
					owningService.post(query);
					stamp = false;
				} else {
					debug.append(" drop");
				}
				break;
			}

			if (result instanceof RqojOmaCpSimChange) {
				debug.append("sim-notify ");
				debug.append(hostMarker);
				RqojSimStateQuery query = new RqojSimStateQuery(result.getName());
				query.request = result;
				owningService.post(query);
				stamp = false;
				break;
			}

			if (result instanceof RqojLoadRecordToDecode) {
				debug.append("decode ");
				debug.append(hostMarker);

				try {
					stamp = owningService.queueDecodeRequest(result, h,
							((RqojLoadRecordToDecode) result).keyValue, stamp, debug);
				} catch (Throwable ex) {
					exc = ex;
				}
				break;
			}

			// responses of earlier queries
			ServiceRequest._ServiceComponent.Request req = result.getRequest();
			ServiceRequest._ServiceComponent.Request dropped = result.getDroppedRequest();

			if (req != null) {
				if (req instanceof RqojSimStateQuery) {
					ServiceRequest._ServiceComponent.Request origin = ((RqojSimStateQuery) req).request;
					Throwable simExc;
					if (origin != null) {
						boolean bootUi = false;
						ServiceRequest._ServiceComponent.Request simRequest = null;

						// The origin attached by the event branches above selects the path: intent
						// origins send nothing, boot-up origins forward a broadcast whose result
						// becomes the error, and any other origin is passed on as simRequest.
						if (origin instanceof RqojOmaCPintent) {
							debug.append("rx ");
							debug.append(hostMarker);
							if (((RqojOmaCPintent) origin).installFlag) {
								debug.append(" self");
							}
							simExc = null;
						} else if (origin instanceof RqojOmaCpBootUp) {
							debug.append("boot ui ");
							debug.append(hostMarker);
							bootUi = true;
							Intent frwdIntent = new Intent(
									"com.htc.mobiledata.intent.BOOT_COMPLETED");
							frwdIntent.setPackage(owningService.getContext()
									.getPackageName());
							frwdIntent.setClass(owningService.getContext(),
									OmaCPBootReceiver.class);
							IntentForwarder r;
							r = new IntentForwarder(0, frwdIntent, 2);
							simExc = r.sendBroadcast(owningService.getContext(), null, false);
						} else {
							debug.append("sim ");
							debug.append(hostMarker);
							simRequest = origin;
							simExc = null;
						}

						LinkedList simStates;
						simStates = RqojSimStateQuery.getFirstList(result);
						Integer nSim;
						nSim = null;
						// The SIM count stays null if the lookup throws, and processRecords
						// receives that null.
						try {
							nSim = MobileDataUtils.getSimCount(owningService.getContext());
						} catch (Throwable ex) {
							// sim count stays unknown
						}

						KeyManager idOrder = null;
						if (module != null) {
							idOrder = module.trackTime(true);
						}

						// collect entries to op
						try {
							// A throw here replaces the broadcast error; insertRecord runs
							// afterwards for intent origins, so both add to ops and the later
							// error wins.
							stamp = owningService.processRecords(result, h, idOrder, ops, nSim,
									bootUi, simRequest, simStates, stamp, debug);
						} catch (Throwable ex) {
							simExc = ex;
						}

						if (origin instanceof RqojOmaCPintent) {
							try {
								stamp = owningService.insertRecord(result, h, idOrder, ops,
										(RqojOmaCPintent) origin, simStates, stamp, debug);
							} catch (Throwable ex) {
								simExc = ex;
							}
						}
					} else {
						debug.append("currupted response:");
						debug.append(req);
						stamp = true;
						simExc = null;
					}

					// Below API 23 the component is enabled, otherwise it is disabled; this runs
					// for every SIM reply, including corrupted ones.
					if (MobileDataUtils.getApiLevel() < 23) {
						owningService.setComponentEnabled(null, true, debug);
					} else {
						owningService.setComponentEnabled(null, false, debug);
					}
					exc = simExc;
				} else if (req instanceof RqojBootStateQuery) {
					debug.append("bootSt ");
					debug.append(hostMarker);
					debug.append(" in ");

					Long r = null;
					try {
						r = (Long) result.getResult();
					} catch (Throwable ex) {
						exc = ex;
					}
					SvcpOmaCP.appendLong(debug, r, false);
					// Example: a state of 40 or more, or one that could not be read, re-posts the
					// decode request; 39 posts nothing.
					if (r == null || r.intValue() >= 40) {
						ServiceRequest._ServiceComponent.Request pending = ((RqojBootStateQuery) req).request;
						if (pending != null
								&& pending instanceof RqojLoadRecordToDecode) {
							owningService.post(pending);
						}
					}
					stamp = false;
				} else if (req instanceof RqojOmaCpDecode) {
					debug.append("next ");
					debug.append(hostMarker);
					try {
						stamp = owningService.decodeAndRequeue(result, h, ops, (RqojOmaCpDecode) req,
								stamp, debug);
					} catch (Throwable ex) {
						exc = ex;
					}
				} else {
					debug.append("illegal response:");
					debug.append(req);
					stamp = true;
				}
			} else if (dropped != null) {
				// Only a dropped decode request is logged; other dropped types add no text.
				if (dropped instanceof RqojOmaCpDecode) {
                    debug.append("incorrect configuration");
                    stamp = true;
				}
			} else {
				debug.append("illegal request:");
				debug.append(result);
				stamp = true;
			}
		} while (false);

		// write collected operations
		if (!ops.isEmpty()) {
			// The batch is timed in elapsed milliseconds; loaded is cleared and logging forced
			// even when applyBatch2 throws.
			long tv = SystemClock.elapsedRealtime();
			try {
				h.applyBatch2(ops);
			} catch (Throwable ex) {
				exc = ex;
			}
			owningService.loaded = false;
			if (debug != null) {
				debug.append(", in ");
				debug.append(SystemClock.elapsedRealtime() - tv);
				debug.append("ms");
			}
			stamp = true;
		}

		// logging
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
