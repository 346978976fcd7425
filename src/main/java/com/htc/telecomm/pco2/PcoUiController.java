/*
 * Turns telephony events into activation UI. postProcess takes timer, boot-time, OOBE-state,
 * provisioning, setup-wizard, data-reject and status-monitor events, refreshes the monitors, and
 * tracks whether OOBE is over through pcoStateMachine's version and reload flag. Once OOBE is over
 * and the PCO, POA and SIM monitors all report valid, computeStatusBits folds them into a bitmask.
 * showStatusNotifications then acts only on the bits that differ from the last shown mask, which
 * getDisplayValue and setDisplayValue cache and persist. The PCO value separately decides whether
 * data-off dialogs are started or finished, and returnHome, uiPending, rejectedStatus and
 * phoneNumbers carry state between events.
 */
package com.htc.telecomm.pco2;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.htc.apputil2.IntentForwarder;
import com.htc.apputil2.ApiCall;
import com.htc.apputil2.ApiCallRetained;
import com.htc.apputil2.ReflectionUtil;
import com.htc.apputil2.ServiceLink;
import com.htc.apputil2.cmd.RequestInfo;
import com.htc.apputil2.cmd.ServiceBase;
import com.htc.ex.ui.CancelablePopupDialog;
import com.htc.ex.ui.CancelableToast;
import com.htc.ex.ui.DataPostpaidPcoOffActivateDialog;
import com.htc.ex.ui.DataPostpaidPcoOffDialog;
import com.htc.ex.ui.DataPrepaidPcoOffDialog;
import com.htc.mobiledata.R;
import com.htc.telecomm.HtcDefinition;
import com.htc.telecomm.HtcDefinition.PROVIDER_FIELD_STATUS;
import com.htc.telecomm.PcoTimerId;
import com.htc.telecomm.PopupKind;
import com.htc.telecomm.status.PoaStatus;
import com.htc.telecomm.status.StringPairStatus;
import com.htc.telecomm.status.TripleStringStatus;
import com.htc.telecomm.parcel.ActiveParcel;
import com.htc.telecomm.parcel.BootTimeParcel;
import com.htc.telecomm.parcel.MobileDataRejectParcel;
import com.htc.telecomm.parcel.RemoveNotificationParcel;
import com.htc.telecomm.parcel.StateParcel;
import com.htc.telecomm.pco.PcoPoaRecord;
import com.htc.telecomm.pco.PcoRecord;

public class PcoUiController extends ServiceBase {

	/**
	 * Event types requested once startup is past; each one has its own branch in postProcess.
	 */
	private static Class[] commonEventClasses = {
		ApiCallRetained.class,
		StateParcel.class,
		TimerCommand.class, ProvisionCommand.class, SetupWizardCommand.class,
		MobileDataRejectParcel.class,
	};
	/**
	 * Returned for the early call, so before the regular set only the boot-time event is
	 * requested.
	 */
	private static Class[] bootEventClasses = {
		BootTimeParcel.class, // boot up time
	};
	/**
	 * Set when OOBE is seen to end; the next full status pass consumes it, compares against zero
	 * and strips the low bits.
	 */
	private boolean returnHome;
	/**
	 * Raised when a monitor event arrives with a valid status, so the next full pass compares
	 * against the stored display mask unless returnHome wins.
	 */
	private boolean uiPending;
	/**
	 * Cached copy of the persisted display mask; displayLoaded says whether the provider has been
	 * read, even when that read failed and left the value null.
	 */
	private Long displayValue;
	private boolean displayLoaded;

	private static final Long zeroValue = 0L;
	private Long pendingStatus;
	/**
	 * Non-null while a mobile-data reject is waiting for its dialog; cleared once a dialog is
	 * started or finished.
	 */
	private Long rejectedStatus;
	/**
	 * Numbers carried by the last timer event, used when the telephony line number is missing or
	 * shorter than ten characters.
	 */
	private String[] phoneNumbers;
	/**
	 * A single id for every notification this class posts, so each post replaces the previous one
	 * and a cancel removes whatever is shown.
	 */
	private static final int notificationId = PcoTimerId.NOTIFICATION_ID_PCO.ordinal() + HtcDefinition.DEFAULT_LIMIT;
	/**
	 * Created on the first postProcess call; its version stays null until a boot-time or state
	 * event seeds it, and its reload flag holds whether OOBE is in progress.
	 */
	private BootQueryHandler pcoStateMachine;

	public PcoUiController() {
	}

	@Override
	public String describe() {
		// The name doubles as the log tag and as the requester label on provider reads and writes.
		return "TcScPcoUi";
	}

	@Override
	public Class[] getOptionalClasses(boolean earlyCall) {
		return(earlyCall)? bootEventClasses : commonEventClasses;
	}

	@Override
	public void onResult(Object o, Object callerObj) {
		super.onResult(o, callerObj);
		// there is no ApiCall involved here, so prime our listeners manually
		getOrCreateMonitor(StringPairStatus.class, null);
		getOrCreateMonitor(TripleStringStatus.class, null);
		getOrCreateMonitor(PoaStatus.class, null);
	}

	@Override
	public ServiceLink createScheduler() {
		TelecommClient owner = (TelecommClient) getOwner();
		// Without an owner there is no scheduler; otherwise the owner's alternate dispatcher is
		// used.
		return(owner != null)? owner.getAlternateDispatcher() : null;
	}

	@Override
	public boolean handleRequest(ApiCall call, RequestInfo reqInfo) {
		return true;
	}

	@Override
	public boolean postProcess(ApiCall call, RequestInfo reqInfo) {
		// Creating the handler here lets every branch below use it.
		if (pcoStateMachine==null) {
			pcoStateMachine = new BootQueryHandler();
		}
		if (call instanceof TimerCommand) {
			reqInfo.logBuffer.append(" mdn");
			// The number list travels in the extras under the event class's own name, the same key
			// lookupMonitor asks the phone process to fill.
			Bundle bundle = ((TimerCommand) call).extras;
			String key = call.getClass().getName();
			phoneNumbers = (bundle!=null)? bundle.getStringArray(key) : null;
			// A placeholder replaces a missing array, so the success path for bit 64 takes the
			// local fallback instead of asking the phone process again.
			if (phoneNumbers==null) phoneNumbers = new String[]{"xxxxxxxxxx"};
			if (pendingStatus==null) pendingStatus = zeroValue;
			updateMonitor(TripleStringStatus.class, true, call);
			updateMonitor(StringPairStatus.class, true, call);
			pcoStateMachine.requestLoad(0L, this, call, reqInfo);

		} else if (call instanceof BootTimeParcel) {
			Long bootTime;
			try {
				// A failed result is kept as the request error, and the event is treated like a
				// missing boot time.
				bootTime = (Long) call.getResult();
			} catch (Throwable t) {
				reqInfo.error = t;
				bootTime = null;
			}
			reqInfo.logBuffer.append(" boot ");
			reqInfo.logBuffer.append(bootTime);
			if (bootTime!=null) {
				// a boot time below 30 counts as OOBE
				boolean oobe = (bootTime.intValue() < 30);
				// The first boot time seeds the version and the OOBE flag. Afterwards only a
				// change from OOBE to normal is taken, re-seeding the version and flagging
				// returnHome; a change back into OOBE is only logged as expired.
				if (pcoStateMachine.getVersion()==null) {
					pcoStateMachine.offerVersion(call.timestamp);
					pcoStateMachine.reload = oobe;

				} else if (pcoStateMachine.reload != oobe) {
					if (!oobe) {
						returnHome = true;
						pcoStateMachine.offerVersion(call.timestamp);
						pcoStateMachine.reload = oobe;
					} else {
						reqInfo.logBuffer.append(" expire");
					}
				}
			} else {
				reqInfo.logBuffer.append(" drop");
			}

		} else if (call instanceof StateParcel) {
			// The pinned flag stands for OOBE here; unlike the boot-time branch, the first state
			// event also sets returnHome when OOBE is already over.
			boolean oobe = ((StateParcel) call).pinned;
			if (pcoStateMachine.getVersion()==null) {
				pcoStateMachine.offerVersion(call.timestamp);
				pcoStateMachine.reload = oobe;
				returnHome = !oobe;
			} else if (pcoStateMachine.reload != oobe) {
				if (!oobe) {
					// OOBE ended
					returnHome = true;
					pcoStateMachine.offerVersion(call.timestamp);
					pcoStateMachine.reload = oobe;
					reqInfo.logBuffer.append(" OOBE end");
				}
			}
			// Monitors are refreshed only outside OOBE.
			if (!oobe) {
				updateMonitor(StringPairStatus.class, true, call);
				updateMonitor(TripleStringStatus.class, true, call);
			}

		} else if (call instanceof ApiCallRetained) {
			reqInfo.logBuffer.append(" boot cleanup");
			// Resets the persisted display mask to zero; the write happens only if the stored
			// value differs or was never read successfully.
			setDisplayValue(0, reqInfo);

		} else if (call instanceof ProvisionCommand) {
			reqInfo.logBuffer.append(" remove failure notification");
			// The removal request carries this event's name and timestamp and goes out through
			// submit before the toast is finished.
			RemoveNotificationParcel parcel = new RemoveNotificationParcel(call.getName());
			parcel.timestamp = call.timestamp;
			submit(parcel);
			// UI stuff: always cleanup
			reqInfo.error = CancelableToast.startCommand(getContext(), CancelableToast.class, "finish", null);

		} else if (call instanceof SetupWizardCommand) {
			reqInfo.logBuffer.append(" remove notification");
			// UI stuff: always cleanup
			reqInfo.error = CancelableToast.startCommand(getContext(), CancelableToast.class, "finish", null);

		} else if (call instanceof MobileDataRejectParcel) {
			reqInfo.logBuffer.append(" reject mobile data ON");
			// Any non-null value arms the dialog block further down; zero is just the marker.
			rejectedStatus = zeroValue;
			updateMonitor(StringPairStatus.class, true, call);
			updateMonitor(TripleStringStatus.class, true, call);
			pcoStateMachine.requestLoad(0L, this, call, reqInfo);

		} else if (call instanceof StringPairStatus) {
			reqInfo.logBuffer.append("pco");
			StringPairStatus pco = (StringPairStatus) findMonitor(StringPairStatus.class);
			// Only a TRUE validity counts; null or FALSE leave uiPending as it was, since the flag
			// is or-ed.
			uiPending |= sameBoolean(pco.isValid(), Boolean.TRUE);
			updateMonitor(TripleStringStatus.class, true, call);
			pcoStateMachine.requestLoad(0L, this, call, reqInfo);

		} else if (call instanceof TripleStringStatus) {
			reqInfo.logBuffer.append("poa");
			TripleStringStatus poa = (TripleStringStatus) findMonitor(TripleStringStatus.class);
			uiPending |= sameBoolean(poa.isValid(), Boolean.TRUE);
			updateMonitor(StringPairStatus.class, true, call);
			pcoStateMachine.requestLoad(0L, this, call, reqInfo);

		} else if (call instanceof PoaStatus) {
			reqInfo.logBuffer.append("SIM");
			PoaStatus simvio = (PoaStatus) findMonitor(PoaStatus.class);
			uiPending |= sameBoolean(simvio.isValid(), Boolean.TRUE);
			updateMonitor(TripleStringStatus.class, true, call);
			updateMonitor(StringPairStatus.class, true, call);
			pcoStateMachine.requestLoad(0L, this, call, reqInfo);
		}

		// The SIM-lock monitor is refreshed only once the OOBE flag is known and false.
		if (pcoStateMachine.getVersion()!=null) {
			if (!pcoStateMachine.reload) {
				updateMonitor(PoaStatus.class, true, call);
			}
			reqInfo.logBuffer.append(" oobe:");
			appendBoolean(reqInfo.logBuffer, pcoStateMachine.reload);
		}

		// The three monitors are read again after the branches, so the summary and the status pass
		// below see any updates made above.
		StringPairStatus pco = (StringPairStatus) findMonitor(StringPairStatus.class);
		if (pco.isValid()!=null) {
			reqInfo.logBuffer.append(" pco:");
			reqInfo.logBuffer.append(pco.describe(false));
		}
		TripleStringStatus poa = (TripleStringStatus) findMonitor(TripleStringStatus.class);
		if (poa.isValid()!=null) {
			reqInfo.logBuffer.append(" poa:");
			reqInfo.logBuffer.append(poa.describe(false));
		}
		PoaStatus simvio = (PoaStatus) findMonitor(PoaStatus.class);
		if (simvio.isValid()!=null) {
			reqInfo.logBuffer.append(" sim:");
			reqInfo.logBuffer.append(simvio.describe(false));
		}

		// The mask update needs OOBE to be known and over and all three monitors valid; if any of
		// these fails, this event skips notifications, though the dialog logic below still runs.
		if (pcoStateMachine.getVersion()!=null && !pcoStateMachine.reload &&
		    sameBoolean(pco.isValid(), Boolean.TRUE) &&
		    sameBoolean(poa.isValid(), Boolean.TRUE) &&
		    sameBoolean(simvio.isValid(), Boolean.TRUE)
		) {
			// build PcoRecord and PcoPoaRecord
			PcoRecord pcoRecord = new PcoRecord();
			pcoRecord.pco = pco.toValue;
			PcoPoaRecord poaRecord = new PcoPoaRecord();
			// The POA monitor's three strings become the record's state, sub-state and detail,
			// which computeStatusBits matches in that order.
			poaRecord.state = poa.mcc;
			poaRecord.subState = poa.mnc;
			poaRecord.detail = poa.plmn;
			int status = computeStatusBits(pcoRecord, poaRecord, simvio.enabled);

			// This picks the baseline. With returnHome the comparison is against zero and the mask
			// is cut to its upper bits, e.g. 0x1001 becomes 0x1000. With uiPending the baseline is
			// the stored display mask. Otherwise it stays zero, so every set bit of a non-zero
			// status is acted on again.
			int oldStatus = 0;
			if (returnHome) {
				reqInfo.logBuffer.append("[home]");
				reqInfo.enabled = true;
				returnHome = false;
				status &= 0xfff000; // clear specific bits
			} else if (uiPending) {
				Long value = getDisplayValue(reqInfo);
				if (value!=null) {
					oldStatus = value.intValue();
				}
				reqInfo.logBuffer.append("[ui]");
				reqInfo.enabled = true;
			}
			// uiPending is cleared on every full pass, whichever branch ran.
			uiPending = false;
			if (status!=oldStatus) {
				reqInfo.error = showStatusNotifications(oldStatus, status, reqInfo);
			}
		}

		if (sameBoolean(pco.isValid(), Boolean.TRUE)) {
			// Data-off dialogs matter only for PCO3 and PCO5, and only while a reject is pending.
			if (TextUtils.equals(pco.toValue, "PCO3") || TextUtils.equals(pco.toValue, "PCO5")) {
				if (rejectedStatus!=null) {
					// Prepaid plans get their dialog at once; postpaid waits for a valid POA
					// record, so rejectedStatus stays armed until one arrives.
					if (TextUtils.equals(PcoRecord.getPlanType(), "prepaid")) { // prepaid
						DataPrepaidPcoOffDialog.startCommand(getContext(), DataPrepaidPcoOffDialog.class, null);
						rejectedStatus = null;

					} else if (sameBoolean(poa.isValid(), Boolean.TRUE)) { // POA records valid
						// With Java precedence this reads as PCO5 and either a waiting state or a
						// POA state whose detail is UI or retry-UI; that case gets the activate
						// variant.
						if (TextUtils.equals(pco.toValue, "PCO5") && (
						        TextUtils.equals(poa.mcc, "waiting") || TextUtils.equals(poa.mcc, "POA") && (
						                TextUtils.equals(poa.plmn, "UI") || TextUtils.equals(poa.plmn, "retry-UI")
						        )
						)) { // postpaid/activate
							DataPostpaidPcoOffActivateDialog.startCommand(getContext(), DataPostpaidPcoOffActivateDialog.class, null);
						} else {
							DataPostpaidPcoOffDialog.startCommand(getContext(), DataPostpaidPcoOffDialog.class, null);
						}
						rejectedStatus = null;
					}
				}

			} else { // other PCO
				// Any other PCO closes the data-off dialogs when the value was cleared, when it
				// moved away from PCO3 or PCO5, or when the SIM monitor is valid and reports
				// disabled.
				if ((pco.fromValue!=null && pco.toValue==null) || TextUtils.equals(pco.fromValue, "PCO3") || TextUtils.equals(pco.fromValue, "PCO5") || (sameBoolean(simvio.isValid(), Boolean.TRUE) && sameBoolean(simvio.enabled, Boolean.FALSE))) {
					if (TextUtils.equals(PcoRecord.getPlanType(), "prepaid")) { // prepaid
						DataPrepaidPcoOffDialog.startCommand(getContext(), DataPrepaidPcoOffDialog.class, "finish", null);
					} else {
						DataPostpaidPcoOffDialog.startCommand(getContext(), DataPostpaidPcoOffDialog.class, "finish", null);
						DataPostpaidPcoOffActivateDialog.startCommand(getContext(), DataPostpaidPcoOffActivateDialog.class, "finish", null);
					}
					rejectedStatus = null;
				}
			}
		}

		long tick = 0L;
		if (tick>0) {
			reqInfo.logBuffer.append(" takes ");
			reqInfo.logBuffer.append(tick);
			reqInfo.logBuffer.append("ms");
		}
		return false;
	}

	//--------------------
	private IntentForwarder lookupMonitor(Class cls) {
		// Builds a broadcast to the phone process asking it to put a string array under the given
		// class name, filed under the phone-number popup ticket; for TimerCommand this is the key
		// postProcess reads from the timer extras.
		int ticket = PopupKind.PCO_POA_PHONE_NUMBER.ordinal();
		String key = cls.getName();
		Intent intent = new Intent("com.htc.intent.action.SERVICE_REQUEST");
		intent.setPackage("com.android.phone");
		intent.putExtra("path", "memory");
		int [] tickets = {ticket};
		intent.putExtra("Bundle", tickets);
		String[] args = new String[]{"putStringArray", key, ReflectionUtil.typeName(String[].class)};
		intent.putExtra(Integer.toString(ticket), args);
		IntentForwarder forwarder = new IntentForwarder(0, intent, 2);
		return forwarder;
	}

	//--------------------
	private int computeStatusBits(PcoRecord pcoRecord, PcoPoaRecord poaRecord, Boolean SIMlockState) {
		// Maps the POA state, sub-state and detail, plus the plan type and SIM-lock flag, onto
		// notification bits; tests run top to bottom and the first match decides. For example
		// POA/new/rebooting gives 2|0x40000 = 0x40002, POA/upgrade/rebooting gives only 0x40000,
		// and POA/new/success with a non-PCO2 record gives 32|64 = 0x60.
		int status;
		// A missing or idle POA record yields a bit only for a PCO3 record on a plan that is not
		// prepaid.
		if (poaRecord==null || poaRecord.matches("idle", null, null)) {
			if (pcoRecord!=null && pcoRecord.matches("PCO2", null) && !TextUtils.equals(PcoRecord.getPlanType(), "prepaid")) {
			}
			if (pcoRecord!=null && pcoRecord.matches("PCO3", null) && !TextUtils.equals(PcoRecord.getPlanType(), "prepaid")) {
				status = 16384;
			} else {
				status = 0;
			}
		} else if (poaRecord.matches("waiting", null, null)) {
			status = 4096;
		} else if (poaRecord.matches("POA", "SSN+billing", null)) {
			// Both items missing, or either one alone, end up as 4096|1: the ready notification
			// plus the validation activity.
			status = 4096|1;
		} else if (poaRecord.matches("POA", "SSN", null) ||
		           poaRecord.matches("POA", "billing", null)) {
			if (poaRecord.matches(null, null, "UI") || poaRecord.matches(null, null, "checking") ||
			    poaRecord.matches(null, null, "retry-UI") || !poaRecord.matches(null, null, "locked")) {
			}
			status = 4096|1;
		} else if (poaRecord.matches("POA", "timeout", null)) {
			status = 4;
		} else if (poaRecord.matches("POA", "new", null) || poaRecord.matches("POA", "upgrade", null)) {
			if (poaRecord.matches(null, null, "UI")) {
				status = 8192;
			} else if (poaRecord.matches(null, null, "requesting") ||
			           poaRecord.matches(null, null, "wait-call-end") ||
			           poaRecord.matches(null, null, "wait-e911-end")) {
				status = 0x40000;
			} else if (poaRecord.matches(null, null, "rebooting")) {
				status = (poaRecord.matches(null, "new", null))? 2 : 0;
				status |= 0x40000;
			} else if (poaRecord.matches(null, null, "activating")) {
				status = 0x40000;
			} else if (poaRecord.matches(null, null, "still-working")) {
				status = 0x40000;
			} else if (poaRecord.matches(null, null, "activating-timeout")) {
				status = 0x100000;
			} else if (poaRecord.matches(null, null, "fail-request")) {
				status = 8;
			} else if (poaRecord.matches(null, null, "fail-activating")) {
				status = 16;
			} else if (poaRecord.matches(null, null, "fail-timeout")) {
				status = 4;
			} else if (poaRecord.matches(null, null, "success")) {
				status = 32;
				// The phone-number bit 64 is added unless the PCO is PCO2 on a non-prepaid plan.
				if (pcoRecord==null || !pcoRecord.matches("PCO2", null) || TextUtils.equals(PcoRecord.getPlanType(), "prepaid")) {
					status |= 64;
				}
			} else {
				status = 0;
			}
		} else if (poaRecord.matches("POA", null, null)) {
			status = 0;
			if (poaRecord.matches(null, "none", null)) {
				status |= 0x4000;
			} else if (poaRecord.matches(null, "business", null)) {
				status |= 0x8000;
			} else if (poaRecord.matches(null, "authentication", null)) {
				status |= 0x10000;
			} else if (poaRecord.matches(null, "stolen", null)) {
				status |= 0x20000;
			}
		} else {
			status = 0;
		}
		// A SIM lock that is known and FALSE leaves only 0x40000 and 2, so 0x60 becomes 0 while
		// 0x40002 survives.
		if (sameBoolean(SIMlockState, Boolean.FALSE)) {
			status &= 0x40002; // keep only the activating bits
		}
		return status;
	}
	/**
	 * Returns null when the bit is the same in both masks, TRUE when it was clear and is now set,
	 * and FALSE when it was set and is now clear; e.g. old 0x1000, new 0x1001 and bitmap 1 give
	 * TRUE.
	 */
	private Boolean diffBit(int oldValue, int newValue, int bitmap) {
		int old = (oldValue & bitmap);
		int now = (newValue & bitmap);
		return(old!=now) ? Boolean.valueOf(old==0) : null;
	}
	/**
	 * Takes the masked bits from the old value and all others from the new one; old 0 and new 0x60
	 * with bitmap 64 give 0x20, so the saved mask still lacks bit 64 and a later pass sees it set
	 * anew.
	 */
	private int mergeBits(int oldValue, int newValue, int bitmap) {
		int value = oldValue & bitmap;
		value |= newValue & (~bitmap);
		return value;
	}

	/**
	 * Walks the bits in a fixed order, starting or finishing UI for each changed one. Notification
	 * bits share one id, so if several are newly set the last one built is posted. A cleared bit
	 * cancels it unless an activation-ready notification was already posted here. The returned
	 * error is whatever the last UI step left in ex, or the posting error if that is null.
	 */
	private Throwable showStatusNotifications(int oldValue, int newValue, RequestInfo reqInfo) {
		Throwable ex = null;
		if (oldValue != newValue) {
			Notification noti = null;
			boolean deferred = false;
			boolean canceled = false;
			Boolean pending;
			int bitmap;

			// Bits 4096 and 8192 post their own ready notification at once, through a service
			// request or an activity, and mark deferred so the cancel at the end does not remove
			// it.
			pending = diffBit(oldValue, newValue, bitmap = 4096);
			if (pending != null) {
				if (pending) {
					ex = showActivationReady(false);
					deferred = true;
				} else {
					canceled = true;
				}
			}
			pending = diffBit(oldValue, newValue, bitmap = 8192);
			if (pending != null) {
				if (pending) {
					ex = showActivationReady(true);
					deferred = true;
				} else {
					canceled = true;
				}
			}
			pending = diffBit(oldValue, newValue, bitmap = 16384);
			if (pending != null) {
				if (pending) {
					noti = buildNotification(R.drawable.stat_notify_3rd_question, getContext().getString(R.string.pco_notification_activation_incomplete), getContext().getString(R.string.pco_notification_contact_customer_service), true);
				} else {
					canceled = true;
				}
			}
			pending = diffBit(oldValue, newValue, bitmap = 32768);
			if (pending != null) {
				if (pending) {
					noti = buildNotification(R.drawable.stat_notify_sim_error_vzw, getContext().getString(R.string.pco_notification_ready_to_activate), getContext().getString(R.string.pco_notification_restricted_by_business), true);
				} else {
					canceled = true;
				}
			}
			pending = diffBit(oldValue, newValue, bitmap = 65536);
			if (pending != null) {
				if (pending) {
					noti = buildNotification(R.drawable.stat_notify_sim_error_vzw, getContext().getString(R.string.pco_notification_ready_to_activate), getContext().getString(R.string.pco_notification_authentication_needed), true);
				} else {
					canceled = true;
				}
			}
			pending = diffBit(oldValue, newValue, bitmap = 131072);
			if (pending != null) {
				if (pending) {
					noti = buildNotification(R.drawable.stat_notify_sim_error_vzw, getContext().getString(R.string.pco_notification_activation_incomplete), getContext().getString(R.string.pco_notification_authentication_needed), true);
				} else {
					canceled = true;
				}
			}
			// Bit 0x40000 also shows or removes a persistent toast in the phone process alongside
			// the notification.
			pending = diffBit(oldValue, newValue, bitmap = 262144);
			if (pending != null) {
				if (pending) {
					String title = getContext().getString(R.string.pco_notification_activating_phone);
					String detail = getContext().getString(R.string.pco_notification_dont_turn_off);
					sendPhoneToast(title + "\n" + detail);
					noti = buildNotification(R.drawable.stat_notify_3rd_refresh, title, detail, true);
				} else {
					sendPhoneToast(null);
					canceled = true;
				}
			}
			pending = diffBit(oldValue, newValue, bitmap = 524288);
			if (pending != null) {
				if (pending) {
					noti = buildNotification(R.drawable.stat_notify_3rd_check, getContext().getString(R.string.pco_notification_data_usage_limit), getContext().getString(R.string.pco_notification_data_usage_limit_detail), true);
				} else {
					canceled = true;
				}
			}
			pending = diffBit(oldValue, newValue, bitmap = 1048576);
			if (pending != null) {
				if (pending) {
					noti = buildNotification(R.drawable.stat_notify_3rd_question, getContext().getString(R.string.pco_notification_activation_incomplete), getContext().getString(R.string.pco_notification_activating_timeout), true);
				} else {
					canceled = true;
				}
			}

			//--------------------
			pending = diffBit(oldValue, newValue, bitmap = 1);
			// Bits 1 and 4 act only when set, launching the activity; a failed launch is logged
			// and does not stop the remaining bits.
			if (pending!=null) {
				if (pending) {
					reqInfo.logBuffer.append(" (");
					reqInfo.logBuffer.append("validate-ui");
					try {
						getContext().startActivity(newTask());
					} catch (Throwable t) {
						reqInfo.logBuffer.append("-Exception");
					}
					reqInfo.logBuffer.append(')');
				}
			}
			// Bit 2 opens a preparing popup when set and finishes it when cleared.
			pending = diffBit(oldValue, newValue, bitmap = 2);
			if (pending!=null) {
				if (pending) {
					String title = getContext().getString(R.string.pco_notification_preparing_activate);
					Bundle bundle = new Bundle();
					bundle.putString("Popup", title);
					ex = CancelablePopupDialog.startCommand(getContext(), CancelablePopupDialog.class, bundle);
				} else {
					ex = CancelablePopupDialog.startCommand(getContext(), CancelablePopupDialog.class, "finish", null);
				}
			}
			pending = diffBit(oldValue, newValue, bitmap = 4);
			if (pending!=null) {
				if (pending) {
					reqInfo.logBuffer.append(" (");
					reqInfo.logBuffer.append("timeout-ui");
					try {
						getContext().startActivity(newTask());
					} catch (Throwable t) {
						reqInfo.logBuffer.append("-Exception");
					}
					reqInfo.logBuffer.append(')');
				}
			}
			pending = diffBit(oldValue, newValue, bitmap = 8);
			if (pending!=null) {
				if (pending) {
					int code = 3;
					switch (code) {
					case 2:
						noti = buildNotification(R.drawable.stat_notify_3rd_question, getContext().getString(R.string.pco_notification_activation_incomplete), getContext().getString(R.string.pco_notification_contact_customer_service), true);
						break;
					default:
						noti = buildNotification(R.drawable.stat_notify_3rd_question, getContext().getString(R.string.pco_notification_sorry_cant_activate), getContext().getString(R.string.pco_notification_contact_customer_service), true);
						reqInfo.logBuffer.append(" (");
						reqInfo.logBuffer.append("rel-fail-ui");
						try {
							getContext().startActivity(newFailureTask());
						} catch (Throwable t) {
							reqInfo.logBuffer.append("-Exception");
						}
						reqInfo.logBuffer.append(')');
						break;
					}
				} else {
					canceled = true;
				}
			}
			pending = diffBit(oldValue, newValue, bitmap = 16); // activation failed
			if (pending!=null) {
				if (pending) {
					String text = getContext().getString(R.string.pco_notification_activation_incomplete);
					Bundle bundle = new Bundle();
					bundle.putString("Toast", text);
					// The toast appears when the bit is set and is finished when it clears.
					ex = CancelableToast.startCommand(getContext(), CancelableToast.class, bundle);
					int code = 3;
					switch (code) {
					case 2:
						noti = buildNotification(R.drawable.stat_notify_3rd_question, getContext().getString(R.string.pco_notification_activation_incomplete), getContext().getString(R.string.pco_notification_contact_customer_service), false);
						if (noti!=null) {
							Intent intent = new Intent("com.htc.telecomm.intent.REQUEST");
							intent.setPackage(getContext().getPackageName());
							intent.setClass(getContext(), HtcDefinition.TELECOMM_SERVICE_CLASS);
							intent.putExtra("RequestClass", new String[]{ProvisionCommand.class.getName()});
							IntentForwarder forwarder = new IntentForwarder(notificationId, intent, 3);
							ex = forwarder.applyToNotification(getContext(), noti, false, true);
						}
						break;
					default:
						noti = buildNotification(R.drawable.stat_notify_3rd_question, getContext().getString(R.string.pco_notification_activation_incomplete), getContext().getString(R.string.pco_notification_retry_when_restart), true);
						break;
					}
				} else {
					ex = CancelableToast.startCommand(getContext(), CancelableToast.class, "finish", null);
					canceled = true;
				}
			}
			pending = diffBit(oldValue, newValue, bitmap = 32);
			if (pending!=null) {
				if (pending) {
					String title = getContext().getString(R.string.pco_notification_activation_complete);
					Bundle bundle = new Bundle();
					bundle.putString("Toast", title);
					ex = CancelableToast.startCommand(getContext(), CancelableToast.class, bundle);
				} else {
					ex = CancelableToast.startCommand(getContext(), CancelableToast.class, "finish", null);
				}
			}
			pending = diffBit(oldValue, newValue, bitmap = 64);
			if (pending!=null) {
				if (pending) {
					// The line number is used as is when it has at least ten characters. Otherwise
					// the first non-empty entry from the last timer event is taken, falling back
					// to the line number and then to a placeholder.
					String number = getPhoneNumber();
					if (TextUtils.isEmpty(number) || number.length()<10) {
						if (phoneNumbers!=null) {
							String phoneNumber = null;
							for (int i = 0; TextUtils.isEmpty(phoneNumber) && phoneNumbers.length>i; i++) {
								phoneNumber = phoneNumbers[i];
							}
							if (TextUtils.isEmpty(phoneNumber)) phoneNumber = number;
							number = (TextUtils.isEmpty(phoneNumber))? "xxxxxxxxxx" : phoneNumber;
						} else {
							// With no timer numbers yet, the phone process is asked for them, and
							// bit 64 keeps its old value in the saved mask, so the next pass sees
							// it set again and retries.
							IntentForwarder forwarder = null;
							try {
								forwarder = lookupMonitor(TimerCommand.class);
							} catch (Throwable t) {
								ex = t;
							}
							if (forwarder!=null) {
								ex = forwarder.sendBroadcast(getContext(), null, false);
								// keep the old bit so the notification is shown once the number arrives
								newValue = mergeBits(oldValue, newValue, bitmap = 64);
							}
						}
					}
					// The notification appears only with a number in hand, e.g. "(123) 456-7890"
					// for 1234567890; its action names SetupWizardCommand, the event postProcess
					// answers by finishing the toast.
					if (!TextUtils.isEmpty(number)) {
						noti = buildNotification(R.drawable.stat_notify_3rd_check, getContext().getString(R.string.pco_notification_activation_complete), getContext().getString(R.string.pco_notification_your_phone_number, formatPhoneNumber(number)), false);
						if (noti!=null) {
							Intent intent = new Intent("com.htc.telecomm.intent.REQUEST");
							intent.setPackage(getContext().getPackageName());
							intent.setClass(getContext(), HtcDefinition.TELECOMM_SERVICE_CLASS);
							intent.putExtra("RequestClass", new String[]{SetupWizardCommand.class.getName()});
							IntentForwarder forwarder = new IntentForwarder(notificationId, intent, 3);
							ex = forwarder.applyToNotification(getContext(), noti, false, true);
						}
					}
				} else {
					canceled = true;
				}
			}

			// A built notification is posted; otherwise a cleared bit cancels the shared
			// notification unless a ready notification was posted earlier in this call.
			Throwable posted = null;
			if (noti!=null) {
				posted = postNotification(noti);
			} else if (!deferred && canceled) {
				posted = postNotification((Notification) null);
			}
			// An error from the UI steps wins over a posting error.
			if (ex==null) {
				ex = posted;
			}
			// Persisting the new mask makes it the baseline for the next uiPending pass.
			setDisplayValue(newValue, reqInfo);
			reqInfo.logBuffer.append(" ui: ");
			reqInfo.logBuffer.append(Integer.toHexString(oldValue));
			reqInfo.logBuffer.append(" -> ");
			reqInfo.logBuffer.append(Integer.toHexString(newValue));
			reqInfo.enabled = true;
		}
		return(ex);
	}

	/**
	 * Both intents open the same activity; FLAG_ACTIVITY_NEW_TASK lets the start work from a
	 * context that is not an activity.
	 */
	private Intent newTask() {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setPackage("com.htc.android.htcsetupwizard");
		intent.setClassName("com.htc.android.htcsetupwizard", "com.htc.android.htcsetupwizard.activity.PoaVzwActivity");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return(intent);
	}
	private Intent newFailureTask() {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setPackage("com.htc.android.htcsetupwizard");
		intent.setClassName("com.htc.android.htcsetupwizard", "com.htc.android.htcsetupwizard.activity.PoaVzwActivity");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return(intent);
	}

	private Long getDisplayValue(RequestInfo reqInfo) {
		// The provider is read at most once; the flag is set even after a failed read, which
		// leaves the value null and puts the error on reqInfo.
		if (!displayLoaded) {
			RequestState state = ((TelecommClient) getOwner()).createRequest(PROVIDER_FIELD_STATUS.PCO_DISPLAY_STATUS, describe());
			if (state.error==null) {
				state.read(reqInfo.logBuffer, " disp");
			}
			if (state.error!=null) {
				reqInfo.error = state.error;
			} else {
				displayValue = state.numericValue;
			}
			displayLoaded = true;
		}
		return(displayValue);
	}
	private void setDisplayValue(long newValue, RequestInfo reqInfo) {
		Long oldValue = getDisplayValue(reqInfo);
		// The Long is unboxed for the comparison, so equal numbers count as equal even in
		// different boxes; a null cache forces the write.
		if (oldValue==null || oldValue!=newValue) {
			((TelecommClient) getOwner()).writeValue(PROVIDER_FIELD_STATUS.PCO_DISPLAY_STATUS, Long.toString(newValue), null, null, describe(), reqInfo);
			displayValue = Long.valueOf(newValue);
			displayLoaded = true;
		}
	}

	//--------------------
	private Notification buildNotification(int iconId, String title, String text, boolean noClear) {
		// Builds a big-text notification with no timestamp; noClear adds FLAG_NO_CLEAR so clearing
		// all notifications does not remove it.
		Notification noti;
		Notification.Builder builder = new Notification.Builder(getContext());
		builder.setSmallIcon(iconId)
		.setWhen(0)
		.setContentTitle(title)
		.setContentText(text)
		;
		builder.setStyle(new Notification.BigTextStyle());
		noti = builder.build();
		if (noClear) {
			noti.flags |= Notification.FLAG_NO_CLEAR;
		}
		return noti;
	}
	private Throwable postNotification(Notification noti) {
		String svc = Context.NOTIFICATION_SERVICE;
		// A null notification cancels the shared id instead; a missing manager does nothing, and
		// any exception is returned rather than thrown.
		NotificationManager manager = (NotificationManager) getContext().getSystemService(svc);
		Throwable ex = null;
		try {
			if (manager!=null) {
				if (noti!=null) {
					manager.notify(notificationId, noti);
				} else {
					manager.cancel(notificationId);
				}
			}
		} catch (Throwable t) {
			ex = t;
		}
		return(ex);
	}
	private Throwable showActivationReady(boolean startActivity) {
		// The tap action either starts the activity directly or sends an ActiveParcel request to
		// the service; the notification is posted even when attaching the action failed.
		Throwable ex = null;
		String title = getContext().getString(R.string.pco_notification_ready_to_activate);
		String text = getContext().getString(R.string.pco_notification_tap_to_activate);
		Notification noti = buildNotification(R.drawable.stat_notify_get_vzw_service, title, text, true);
		if (noti!=null) {
			IntentForwarder forwarder;
			if (startActivity) {
				forwarder = new IntentForwarder(notificationId, newTask(), 1);
			} else {
				Intent intent = new Intent("com.htc.telecomm.intent.REQUEST");
				intent.setPackage(getContext().getPackageName());
				intent.setClass(getContext(), HtcDefinition.TELECOMM_SERVICE_CLASS);
				String clazz = ActiveParcel.class.getName();
				intent.putExtra("RequestClass", new String[]{clazz});
				forwarder = new IntentForwarder(notificationId, intent, 3);
			}
			ex = forwarder.applyToNotification(getContext(), noti, true, false);
		}
		Throwable cause = postNotification(noti);
		return(ex==null)? cause : ex; // the forwarder's error takes precedence
	}

	// ask the phone process to show or remove a persistent toast
	private void sendPhoneToast(String text) {
		// Empty or null text removes the view filed under the persistent-toast ticket; otherwise
		// the text is added with the ticket's number as key. A forwarder that cannot be built is
		// dropped silently.
		String realm = "com.android.phone";
		int ticket = PopupKind.PERSIST_TOAST.ordinal();
		Intent intent = new Intent("com.htc.intent.action.SERVICE_REQUEST");
		intent.setPackage(realm);
		intent.putExtra("path", "Toast");
		if (TextUtils.isEmpty(text)) {
			intent.putExtra("removeView", ticket);
		} else {
			intent.putExtra("addView", ticket);
			intent.putExtra(Integer.toString(ticket), text);
		}
		IntentForwarder forwarder = null;
		try {
			forwarder = new IntentForwarder(0, intent, 2);
		} catch (Throwable t) {
		}
		if (forwarder!=null) {
			forwarder.sendBroadcast(getContext(), null, false);
		}
	}

	//--------------------
	private String getPhoneNumber() {
		// Exceptions from the telephony lookup, such as a missing permission, are caught; an empty
		// result is logged as a warning together with the cause.
		String number = null;
		Throwable ex = null;
		try {
			String svc = Context.TELEPHONY_SERVICE;
			TelephonyManager manager = (TelephonyManager) getContext().getSystemService(svc);
			if (manager!=null) {
				number = manager.getLine1Number();
			}
		} catch (Throwable t) {
			ex = t;
		}
		if (TextUtils.isEmpty(number)) {
			Log.w(describe(), "unable to get phone number", ex);
		}
		return(number);
	}
	/**
	 * Formats the last ten characters as area, exchange and line. 1234567890 gives "(123)
	 * 456-7890", 11234567890 gives the same because characters before the last ten are dropped,
	 * and 123456 gives "12-3456". Shorter input loses the parentheses and then the dash, and empty
	 * input returns null.
	 */
	private String formatPhoneNumber(String number) {
		String value = null;
		if (!TextUtils.isEmpty(number)) {
			StringBuilder sb = new StringBuilder();
			if (number.length()>7) {
				sb.append('(');
				int from = Math.max(number.length()-10, 0);
				sb.append(number.substring(from, number.length()-7));
				sb.append(") ");
			}
			if (number.length()>4) {
				sb.append(number.substring(Math.max(number.length()-7, 0), number.length()-4));
				sb.append('-');
			}
			int from = Math.max(0, number.length()-4);
			sb.append(number.substring(from));
			value = sb.toString();
		}
		return(value);
	}
}
