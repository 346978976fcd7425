/*
 * Tracks the SIM's PCO settings and keeps two monitors, PoaStatus and PairStatus, in step with
 * them, with postProcess sending each request to a handler by its type. SIM record results arrive
 * as DurationParcel and are parsed into a new SimState. That state replaces the shared simState
 * only when its version is accepted, and PoaStatus and the PCO pair are then refreshed from it.
 * Work that must wait for a READY or EXPIRED SIM is parked: a lookup order and the last published
 * pair in two ReportTask fields, and a GUTI delete in gutiDeleted. handleSimChange revisits the
 * parked lookup and the GUTI delete on every SIM change.
 */
package com.htc.telecomm.pco2;

import android.content.Intent;
import android.text.TextUtils;

import com.htc.apputil2.ApiCall;
import com.htc.apputil2.IntentForwarder;
import com.htc.apputil2.ApiCallRetained;
import com.htc.apputil2.ServiceLink;
import com.htc.apputil2.cmd.RequestInfo;
import com.htc.apputil2.cmd.ServiceBase;
import com.htc.telecomm.HtcDefinition.PROVIDER_FIELD_STATUS;
import com.htc.telecomm.SimSubscriptionUtils;
import com.htc.telecomm.pco.PcoRecord;
import com.htc.telecomm.message.DeleteGutiParcel;
import com.htc.telecomm.parcel.DurationParcel;
import com.htc.telecomm.parcel.FlagParcel;
import com.htc.telecomm.message.GutiClearedParcel;
import com.htc.telecomm.parcel.LongParcel;
import com.htc.telecomm.parcel.RecordData;
import com.htc.telecomm.message.RedeliverParcel;
import com.htc.telecomm.message.SimNotifyParcel;
import com.htc.telecomm.parcel.TextOnlyParcel;
import com.htc.telecomm.status.PairStatus;
import com.htc.telecomm.status.PoaStatus;
import com.htc.telecomm.status.StringPairStatus;

import java.util.concurrent.atomic.AtomicBoolean;

public class PcoSimService extends ServiceBase {

	/**
	 * getOptionalClasses returns pcoClasses when asked for the final set and standardClasses
	 * otherwise, and sessionClasses are the monitor classes.
	 */
	private static Class[] standardClasses = { ApiCallRetained.class, SimNotifyParcel.class, FlagParcel.class, RedeliverParcel.class, DeleteGutiParcel.class };
	private static Class[] pcoClasses = { DurationParcel.class, LongParcel.class };
	private static Class[] sessionClasses = { PoaStatus.class, PairStatus.class };

	@Override
	public String describe() {
		return "TcScPcoSim";
	}

	@Override
	public Class[] getOptionalClasses(boolean final_or_not) {
		return final_or_not ? pcoClasses : standardClasses;
	}

	@Override
	public Class[] getMonitorClasses() {
		return sessionClasses;
	}

	@Override
	public void onResult(Object result, Object state) {
		super.onResult(result, state);
		// The flag is made once and kept across results. canFinish stays false while a GUTI delete is
		// waiting for the SIM to allow it.
		if(gutiDeleted == null) {
			gutiDeleted = new AtomicBoolean();
		}
		// Creates the StringPairStatus monitor with no request before any request is handled.
		// applyPcoState later reads it through the same call.
		getOrCreateMonitor(StringPairStatus.class, null);
	}

	@Override
	public ServiceLink createScheduler() {
		TelecommClient ret = (TelecommClient)getOwner();
		return ret != null ? ret.getAlternateDispatcher() : null;
	}

	@Override
	public boolean handleRequest(ApiCall request, RequestInfo info) {
		return true;
	}

	@Override
	public boolean postProcess(ApiCall request, RequestInfo info) {
		// simState is created lazily before dispatch because most handlers read it. After that it
		// is only changed through copyFrom in handleSimChange.
		if(simState == null) {
			simState = new SimState();
		}
		long dump = 0;
		if(request instanceof ApiCallRetained) {
			dump = enqueue(request, info);
		} else if(request instanceof StringPairStatus) {
			dump = applyMonitor(request, info);
		} else if(request instanceof PoaStatus) {
			dump = reloadSim(request, info);
		} else if(request instanceof PairStatus) {
			dump = reloadSimPco(request, info);
		} else if(request instanceof SimNotifyParcel) {
			dump = handleNotify(request, info);
		} else if(request instanceof DurationParcel) {
			dump = handleSimChange(request, info);
		} else if(request instanceof FlagParcel) {
			dump = handleLookup(request, info);
		} else if(request instanceof RedeliverParcel) {
			dump = redeliverPco(request, info);
		} else if(request instanceof DeleteGutiParcel) {
			dump = deleteGuti(request, info);
		}
		// Each handler returns its elapsed time, or 0 when its start reading was 0, and only a
		// positive value is logged. For example, 12 appends " takes 12ms".
		if(dump > 0) {
			info.logBuffer.append(" takes ");
			info.logBuffer.append(dump);
			info.logBuffer.append("ms");
		}
		return false;
	}
	/**
	 * Holds the last published PCO pair as "first,second" text. logRequest writes it,
	 * readStoredPco reads it, and enqueue clears it. It is created lazily wherever it is first
	 * needed.
	 */
	private ReportTask noSimPendingState;
	/**
	 * Non-empty while a lookup is parked waiting for the SIM state. handleLookup sets it, and
	 * handleLookup, handleSimChange and redeliverPco clear it once a lookup is sent or the order
	 * ends.
	 */
	private ReportTask lookupOrderState;
	private SimState simState;
	/**
	 * Set by deleteGuti and reset only after clearGuti has broadcast the delete. It is null until
	 * the first onResult.
	 */
	private AtomicBoolean gutiDeleted;

	@Override
	public boolean canFinish() {
		return !gutiDeleted.get();
	}

	/**
	 * Handles ApiCallRetained by logging and then clearing the stored PCO pair, but only when one
	 * is held.
	 */
	private long enqueue(ApiCall request, RequestInfo info) {
		final long $ = getElapsed();
		info.logBuffer.append(" reset ");
		if(noSimPendingState == null) {
			noSimPendingState = new ReportTask(this, PROVIDER_FIELD_STATUS.PCO_NO_SIM_PENDING_VALUE, info);
		}
		if(!TextUtils.isEmpty(noSimPendingState.currentVersion())) {
			info.logBuffer.append(" pco:");
			info.logBuffer.append(noSimPendingState.currentVersion());
			noSimPendingState.setValue(null, info);
		}
		return $ != 0 ? getElapsed() - $ : 0;
	}
	/**
	 * A StringPairStatus change always runs applyPcoState with force set. The pair is then
	 * published unless the SIM-state rules there turn it into a read.
	 */
	private long applyMonitor(ApiCall request, RequestInfo info) {
		final long $ = getElapsed();
		info.logBuffer.append("pco");
		applyPcoState(request, true, info);
		return $ != 0 ? getElapsed() - $ : 0;
	}
	/**
	 * Decides whether to publish the StringPairStatus pair into PairStatus (send) or to restore
	 * PairStatus from the stored text (read). An invalid StringPairStatus only leads to
	 * updateMonitor with false, and only when forced.
	 */
	private void applyPcoState(ApiCall request, boolean force, RequestInfo info) {
		StringPairStatus pco = (StringPairStatus)getOrCreateMonitor(StringPairStatus.class, request);
		if(!PcoSimService.sameBoolean(pco.isValid(), Boolean.TRUE)) {
			if(force) {
				updateMonitor(PairStatus.class, false, request);
			}
			return ;
		}
		PairStatus pair = (PairStatus)findMonitor(PairStatus.class);
		//send: publish the current pco pair; read: restore the pair from the stored pending value
		boolean send = false;
		boolean read = false;
		// Take a non-prepaid plan with toValue "PCO5", force false and PairStatus never filled:
		// read starts true. If the SIM is not yet READY, send stays false and the saved pair is
		// restored. Once READY or EXPIRED with pcoEnabled unknown, or true with a network name,
		// the pair is sent instead. With pcoEnabled false or no network name, it is still read.
		if(!TextUtils.equals(PcoRecord.getPlanType(), VALUE_PLAN_TYPE_PREPAID) && TextUtils.equals(pco.toValue, "PCO5")) {
			read = pair.isValid() == null;
			switch(simState.getState()) {
			case READY:
			case EXPIRED:
				if(simState.pcoEnabled != null) {
					if(simState.pcoEnabled && !TextUtils.isEmpty(simState.networkName)) {
						send = force || read;
						read = false;
					}
				} else {
					send = force || read;
					read = false;
				}
				break;
			default:
				break;
			}
		} else {
			// Prepaid plans and other toValues publish only when forced or when PairStatus has
			// never been filled.
			send = force || pair.isValid() == null;
		}

		if(send) {
			pair.first = pco.fromValue;
			pair.second = pco.toValue;
			updateMonitor(PairStatus.class, true, request);
			// The sent pair is also saved, so a later read can restore it before the SIM is ready.
			logRequest(pco.fromValue, pco.toValue, info);
		} else if(read) {
			final String values[] = readStoredPco(info);
			// PairStatus is updated only when the stored values differ from it, so an unchanged
			// pair causes no monitor update.
			if(!TextUtils.equals(values[0], pair.first) || !TextUtils.equals(values[1], pair.second)) {
				pair.first = values[0];
				pair.second = values[1];
				updateMonitor(PairStatus.class, true, request);
			}
		}
	}

	/**
	 * Handles a PairStatus request. Only a PairStatus that has never been filled triggers an
	 * unforced applyPcoState.
	 */
	private long reloadSimPco(ApiCall request, RequestInfo info) {
		final long $ = getElapsed();
		PairStatus pair = (PairStatus)findMonitor(PairStatus.class);
		if(pair.isValid() == null) {
			info.logBuffer.append(" reload sim-pco ");
			applyPcoState(request, false, info);
		}
		return $ == 0 ? 0 : getElapsed() - $;
	}

	/**
	 * On a READY or EXPIRED SIM, fills a PoaStatus that has never been filled from simState,
	 * storing poaSupported as the inverse of prepaid. In any other state it asks SimState to load
	 * with timestamp 0.
	 */
	private long reloadSim(ApiCall request, RequestInfo info) {
		final long $ = getElapsed();
		switch(simState.getState()) {
		case READY:
		case EXPIRED:
			PoaStatus poa = (PoaStatus)findMonitor(PoaStatus.class);
			if(poa.isValid() == null) {
				info.logBuffer.append(" reload sim ");
				poa.enabled = simState.pcoEnabled;
				poa.poaSupported = !simState.prepaid;
				poa.poaAddress = simState.networkName;
				poa.traditionalAddress = simState.fallbackNetworkName;
				updateMonitor(PoaStatus.class, true, request);
			}
			break;
		default:
			simState.requestLoad(0, this, request, info);
			info.logBuffer.append(" load sim ");
			break;
		}
		return $ == 0 ? 0 : getElapsed() - $;
	}

	private long handleNotify(ApiCall request, RequestInfo info) {
		// Passes the notification's timestamp to requestLoad. SimState.onLoad copies a request
		// timestamp into the duration of the DurationParcel it submits, the type that
		// handleSimChange parses. Returning 0 keeps the timing out of the log.
		simState.requestLoad(request.timestamp, this, request, info);
		return 0;
	}

	private long handleSimChange(ApiCall request, RequestInfo info) {
		final long $ = getElapsed();
		info.logBuffer.append(" sim");
		// If the parsed state has no version, or offerVersion rejects it, simState keeps its old
		// fields and info.enabled is not set here.
		SimState state = parseSimInfo(request, info);
		Long prev = simState.getVersion();
		if(state.getVersion() != null && simState.offerVersion(state.getVersion().longValue())) {
			simState.copyFrom(state);
			info.logBuffer.append(" update");
			Long curr = simState.getVersion();
			// Both versions are needed to log the gap. For example, prev 1000 and curr 1600 logs "
			// (prev keeps 600 ms)", and a gap of zero or less logs nothing.
			if(prev != null && curr != null) {
				Long duration = curr - prev;
				if(duration.longValue() > 0) {
					info.logBuffer.append(" (prev keeps ");
					info.logBuffer.append(duration.longValue());
					info.logBuffer.append(" ms)");
				}
			}
			info.enabled = true;
		}
		PoaStatus poa = (PoaStatus)findMonitor(PoaStatus.class);
		// PoaStatus is rewritten unless it is valid and all of its fields already match simState.
		// Because poaSupported holds the inverse of prepaid, prepaid != poaSupported means that
		// field is unchanged, and only then is poa set to null to skip the update.
		if(PcoSimService.sameBoolean(poa.isValid(), Boolean.TRUE) && PcoSimService.sameBoolean(simState.pcoEnabled, poa.enabled)) {
			PoaStatus unchanged = poa;
			if(unchanged != null && !PcoSimService.sameString(simState.networkName, unchanged.poaAddress, true)) {
				unchanged = null;
			}
			if(unchanged != null && !PcoSimService.sameString(simState.fallbackNetworkName, unchanged.traditionalAddress, true)) {
				unchanged = null;
			}
			if(unchanged != null) {
				if(simState.prepaid != unchanged.poaSupported) {
					poa = null;
				}
			}
		}
		if(poa != null) {
			poa.enabled = simState.pcoEnabled;
			poa.poaSupported = !simState.prepaid;
			poa.poaAddress = simState.networkName;
			poa.traditionalAddress = simState.fallbackNetworkName;
			updateMonitor(PoaStatus.class, true, request);
		}
		applyPcoState(request, false, info);
		// A parked lookup is sent here once the SIM is not prepaid, PCO is enabled, a network name
		// is known and airplane mode is not on.
		if(!simState.prepaid && PcoSimService.sameBoolean(simState.pcoEnabled, Boolean.TRUE) && !TextUtils.isEmpty(simState.networkName) && !PcoSimService.sameBoolean(SimSubscriptionUtils.isAirplaneModeOn(getContext()), Boolean.TRUE)) {
			if(lookupOrderState == null) {
				lookupOrderState = new ReportTask(this, PROVIDER_FIELD_STATUS.PCO_LOOKUP_ORDER, info);
			}
			if(!TextUtils.isEmpty(lookupOrderState.currentVersion())) {
				sendSimInfo(request);
				lookupOrderState.setValue(null, info);
				info.logBuffer.append(" lookup");
				info.enabled = true;
			}
		}
		// A GUTI delete that clearGuti left pending is retried on each SIM change until it is
		// sent.
		if(gutiDeleted.get()) {
			info.logBuffer.append(" clear guti");
			clearGuti(request, info);
		}
		return $ == 0 ? 0 : getElapsed() - $;
	}

	private void sendSimInfo(ApiCall request) {
		// The lookup carries the network name, with the SIM version as its timestamp.
		TextOnlyParcel text = new TextOnlyParcel(request.getName());
		text.text = simState.networkName;
		text.timestamp = simState.getVersion();
		submit(text);
	}

	private long handleLookup(ApiCall request, RequestInfo info) {
		final long $ = getElapsed();
		// A disabled FlagParcel cancels. order stays FALSE, so any parked lookup is cleared below.
		boolean cancel = !((FlagParcel)request).enabled;
		info.logBuffer.append(" lookup");
		info.logBuffer.append(cancel ? " cancel" : " ready");
		//TRUE: lookup sent, FALSE: nothing sent, null: waiting for the sim state
		Boolean order = Boolean.FALSE;
		if(!cancel) {
			switch(simState.getState()) {
			case READY:
			case EXPIRED:
				// A prepaid SIM, or a PCO-enabled SIM without a network name, leaves order FALSE.
				// pcoEnabled false or unknown makes the lookup wait, as an unloaded SIM does.
				if(!simState.prepaid) {
					if(simState.pcoEnabled != null && simState.pcoEnabled) {
						if(!TextUtils.isEmpty(simState.networkName)) {
							order = Boolean.TRUE;
							sendSimInfo(request);
						}
					} else {
						order = null;//waiting for sim state
					}
				}
				break;
			default:
				simState.requestLoad(0, this, request, info);
				order = null;//waiting for sim state
				break;
			}
		}
		if(lookupOrderState == null) {
			lookupOrderState = new ReportTask(this, PROVIDER_FIELD_STATUS.PCO_LOOKUP_ORDER, info);
		}
		String lastOrder = lookupOrderState.currentVersion();
		// When the answer is final, a parked lookup is cleared and info enabled; otherwise
		// info.enabled follows whether a lookup was sent. While waiting, the order is parked only
		// once, with the text "PCO5", so repeated requests do not rewrite it.
		if(order != null) {
			info.logBuffer.append(order.booleanValue() ? " send" : " end");
			if(!TextUtils.isEmpty(lastOrder)) {
				lookupOrderState.setValue(null, info);
				info.enabled = true;
			} else {
				info.enabled = order.booleanValue();
			}
		} else {
			if(TextUtils.isEmpty(lastOrder)) {
				lookupOrderState.setValue("PCO5", info);
				info.logBuffer.append(" waiting");
				info.enabled = true;//waiting sim
			}
		}
		return getElapsed() - $;
	}

	private long redeliverPco(ApiCall request, RequestInfo info) {
		final long $ = getElapsed();
		info.logBuffer.append(" re-deliver");
		// Re-delivery checks the published PoaStatus rather than simState, and sends only when a
		// lookup is parked and airplane mode is not on.
		if(!PcoSimService.sameBoolean(SimSubscriptionUtils.isAirplaneModeOn(getContext()), Boolean.TRUE)) {
			PoaStatus poa = (PoaStatus)findMonitor(PoaStatus.class);
			if(PcoSimService.sameBoolean(poa.isValid(), Boolean.TRUE) && PcoSimService.sameBoolean(poa.enabled, Boolean.TRUE) && !TextUtils.isEmpty(poa.poaAddress)) {
				if(lookupOrderState == null) {
					lookupOrderState = new ReportTask(this, PROVIDER_FIELD_STATUS.PCO_LOOKUP_ORDER, info);
				}
				if(!TextUtils.isEmpty(lookupOrderState.currentVersion())) {
					sendSimInfo(request);
					lookupOrderState.setValue(null, info);
					info.logBuffer.append(" lookup");
					info.enabled = true;
				}
			}
		}
		return $ == 0 ? 0 : getElapsed() - $;
	}

	private long deleteGuti(ApiCall request, RequestInfo info) {
		final long $ = getElapsed();
		// getAndSet lets only the first delete request start the work. Repeats are ignored until
		// clearGuti resets the flag.
		if(!gutiDeleted.getAndSet(true)) {
			info.logBuffer.append("delete guti");
			clearGuti(request, info);
		}
		return $ != 0 ? getElapsed() - $ : 0;
	}

	private void clearGuti(ApiCall request, RequestInfo info) {
		// On a READY or EXPIRED SIM with PCO enabled, the broadcast is sent, the flag reset and a
		// GutiClearedParcel submitted. With PCO not enabled, or on any other state where a SIM
		// load is requested, the flag stays set so handleSimChange retries.
		switch(simState.getState()) {
			case READY:
			case EXPIRED:
				if(PcoSimService.sameBoolean(simState.pcoEnabled, Boolean.TRUE)) {
					newTask();
					gutiDeleted.set(false);
					submit(new GutiClearedParcel(request.getName()));
				} else {
					info.logBuffer.append(" pending");
				}
				break;
			default:
				simState.requestLoad(0, this, request, info);
				info.logBuffer.append(" waiting");
				break;
		}
	}

	//asks the phone process to delete the GUTI
	private void newTask() {
		Intent temporary = new Intent("com.htc.intent.action.SERVICE_REQUEST");
		temporary.setPackage("com.android.phone");
		temporary.putExtra("path", "temporary");
		temporary.putExtra("temporary", "deleteGuti");
		IntentForwarder intent = null;
		// If the IntentForwarder cannot be built, the exception is swallowed and no broadcast is
		// sent.
		try {
			intent = new IntentForwarder(0, temporary, 2);
		} catch(Throwable ex) {
		}
		if(intent != null) {
			intent.sendBroadcast(getContext(), null, false);
		}
	}

	/**
	 * True only for a non-empty value that starts with one of plmnPrefixes. The loop stops at the
	 * first match, so vix below the array length means a prefix was found.
	 */
	private static boolean isPlmnSupported(String plmn) {
		boolean $ = false;
		if(!TextUtils.isEmpty(plmn)) {
			int vix = 0;
			while(vix < plmnPrefixes.length) {
				if(plmn.startsWith(plmnPrefixes[vix])) {
					break;
				}
				++vix;
			}
			if(vix < plmnPrefixes.length) {
				$ = true;
			}
		}
		return $;
	}

	private SimState parseSimInfo(ApiCall request, RequestInfo info) {
		// Only the first record is used. The record count is logged together with that record's
		// visible and order fields.
		RecordData[] ri = (RecordData[])request.getResult();
		RecordData all = ri != null && ri.length > 0 ? ri[0] : null;
		if(all != null) {
			info.logBuffer.append(' ');
			info.logBuffer.append(ri.length);
			info.logBuffer.append("*SIM(");
			appendBoolean(info.logBuffer, all.visible);
			appendNumber(info.logBuffer, all.order);
			info.logBuffer.append(')');
		}
		SimState ss = new SimState();
		if(all != null) {
			ss.offerVersion(all.id);
		}
		if(all != null && all.order != null) {
			// order 1 marks PCO off, and order 5 marks it on only when visible is TRUE. Any other
			// value leaves pcoEnabled null, meaning unknown.
			switch(all.order.intValue()){
			case 1:
				ss.pcoEnabled = Boolean.FALSE;
				break;
			case 5:
				if(sameBoolean(all.visible, Boolean.TRUE)) {
					ss.pcoEnabled = Boolean.TRUE;
				}
				break;
			}
		}
		// pcoEnabled can only be TRUE when all was non-null, so all is non-null inside this block.
		if(sameBoolean(ss.pcoEnabled, Boolean.TRUE)) {
			// The network name is the first of note, path and subtitle that starts with a listed
			// prefix.
			if(isPlmnSupported(all.note)) {
				ss.networkName = all.note;
			} else if(isPlmnSupported(all.path)) {
				ss.networkName = all.path;
			} else if(isPlmnSupported(all.subtitle)) {
				ss.networkName = all.subtitle;
			}
			// Without a match, only a fallback is kept: the first non-empty of note, path and
			// subtitle. At most six characters of subtitle are logged.
			if(TextUtils.isEmpty(ss.networkName)) {
				info.logBuffer.append(" not 4G SIM");
				int l = all.subtitle != null ? all.subtitle.length() : 0;
				if(l > 0) {
					info.logBuffer.append(": ");
					info.logBuffer.append(all.subtitle.substring(0, Math.min(l, 6)));
				}
				ss.networkName = null;
				ss.fallbackNetworkName = all.note;
				if(TextUtils.isEmpty(ss.fallbackNetworkName)) {
					ss.fallbackNetworkName = all.path;
				}
				if(TextUtils.isEmpty(ss.fallbackNetworkName)) {
					ss.fallbackNetworkName = all.subtitle;
				}
			}
		}
		// prepaid is decided only when a network name was found. Otherwise it keeps its default of
		// false.
		if(ss.networkName != null) {
			String plan = PcoRecord.getPlanType();
			info.logBuffer.append(" sku");
			if(plan != null) {
				info.logBuffer.append('[');
				info.logBuffer.append(plan);
				info.logBuffer.append(']');
			}
			ss.prepaid = VALUE_PLAN_TYPE_PREPAID.equals(plan);
		}
		return ss;
	}

	private void logRequest(String first, String second, RequestInfo info) {
		// Joins the pair as "first,second", leaving an empty or null part blank. For example,
		// (null, "PCO5") gives ",PCO5". The text is stored only when it differs from the current
		// value.
		StringBuilder sb = new StringBuilder();
		if(!TextUtils.isEmpty(first)) {
			sb.append(first);
		}
		sb.append(',');
		if(!TextUtils.isEmpty(second)) {
			sb.append(second);
		}
		String value = sb.toString();
		if(noSimPendingState == null) {
			noSimPendingState = new ReportTask(this, PROVIDER_FIELD_STATUS.PCO_NO_SIM_PENDING_VALUE, info);
		}
		if(!TextUtils.equals(noSimPendingState.currentVersion(), value)) {
			noSimPendingState.setValue(value, info);
		}
	}
	private String[] readStoredPco(RequestInfo base) {
		if(noSimPendingState == null) {
			noSimPendingState = new ReportTask(this, PROVIDER_FIELD_STATUS.PCO_NO_SIM_PENDING_VALUE, base);
		}
		String[] first_second = null;
		try {
			String combined = noSimPendingState.currentVersion();
			// split drops trailing empty parts, so "PCO3," yields one element and the second slot
			// becomes null, while ",PCO5" yields ["", "PCO5"]. A null stored value throws inside
			// the try and gives {null, null}.
			first_second = combined.split("[,]");
		} catch(Throwable ex) {
		}
		return first_second != null && first_second.length >= 2 ? first_second : new String[] {
			first_second != null && first_second.length > 0 ? first_second[0] : null,
			first_second != null && first_second.length > 1 ? first_second[1] : null
		};
	}
	private static final String VALUE_PLAN_TYPE_PREPAID = "prepaid";
	private static final String[] plmnPrefixes = new String[] {
		"311480", "20404"
	};
}
