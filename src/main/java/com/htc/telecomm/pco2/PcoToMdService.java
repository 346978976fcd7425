/*
 * Sends a PCO-state-changed notification to a content provider and, for prepaid plans, may first
 * call setPcoDataControlFlag with value 0. postProcess routes BootStatus, StringPairStatus and
 * PcoCheckParcel to notifyPcoState, and only PcoCheckParcel sets the check flag. For prepaid plans
 * a check stays pending in pendingNotify until the needed monitors are valid, so a later boot or
 * pair update can complete it. Other plans notify straight away, but only on a check.
 */
package com.htc.telecomm.pco2;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;

import com.htc.apputil2.ApiCall;
import com.htc.apputil2.ProviderSession;
import com.htc.apputil2.ServiceLink;
import com.htc.apputil2.cmd.RequestInfo;
import com.htc.apputil2.cmd.ServiceBase;
import com.htc.telecomm.HtcDefinition;
import com.htc.telecomm.SimSubscriptionUtils;
import com.htc.telecomm.pco.PcoRecord;
import com.htc.telecomm.message.PcoCheckParcel;
import com.htc.telecomm.status.BootStatus;
import com.htc.telecomm.status.StringPairStatus;

public class PcoToMdService extends ServiceBase {

	private static Class[] notifiedClasses = new Class[] { PcoCheckParcel.class };

	@Override
	public String describe() {
		return "TcScPcoToMd";
	}

	@Override
	public Class[] getOptionalClasses(boolean final_or_not) {
		// Only the non-final optional set is registered; the final set is null.
		return final_or_not ? null : PcoToMdService.notifiedClasses;
	}

	@Override
	public void onResult(Object result, Object state) {
		super.onResult(result, state);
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
		long dump = 0;
		if(request instanceof BootStatus) {
			dump = applyMonitor(request, info);
		} else if(request instanceof StringPairStatus) {
			dump = handlePcoChange(request, info);
		} else if(request instanceof PcoCheckParcel) {
			dump = checkPco(request, info);
		}
		// elapsedMs is written on every request and is 0 for request types with no branch.
		info.elapsedMs = dump;
		return false;
	}

	private void notifyPcoState(ApiCall request, boolean check, RequestInfo info) {
		if(!PcoToMdService.sameString(PcoRecord.getPlanType(), "prepaid", false)) {
			if(check) {
				enqueue(request, info);
			}
			return ;
		}
		// check is OR-ed in, so a pending check survives later calls with check false until it
		// completes.
		pendingNotify |= check;
		if(!pendingNotify) {
			return ;
		}
		StringPairStatus pair;
		// The loop body runs at most once. Each break OUTSIDE is an early exit that leaves
		// pendingNotify set while a monitor is not yet valid.
		OUTSIDE:while(true) {
			pair = (StringPairStatus)findMonitor(StringPairStatus.class);
			if(!PcoToMdService.sameBoolean(pair.isValid(), Boolean.TRUE)) {
				break OUTSIDE;//waiting for monitor
			}
			info.logBuffer.append(' ');
			info.logBuffer.append(pair.toValue);
			// A toValue other than PCO3 or PCO5 disables data control at once. For those two, the
			// boot monitor decides, and OOBE mode leaves data control untouched.
			if(!PcoToMdService.sameString(pair.toValue, "PCO3", false) && !PcoToMdService.sameString(pair.toValue, "PCO5", false)){
				info.logBuffer.append(' ');
				info.logBuffer.append(pair.toValue);
				disableDataControl(info);
				info.enabled = true;
			} else {
				BootStatus boot = (BootStatus)getOrCreateMonitor(BootStatus.class, request);
				if(!PcoToMdService.sameBoolean(boot.isValid(), Boolean.TRUE)) {
					break OUTSIDE;//waiting for monitor
				}
				if(!boot.oobeMode) {
					disableDataControl(info);
					info.logBuffer.append(" non-oobe");
				} else {
					info.logBuffer.append(" oobe");
				}
				info.enabled = true;
			}
			enqueue(request, info);
			pendingNotify = false;
			break OUTSIDE;
		}
	}
	private long enqueue(ApiCall request, RequestInfo info) {
		final long $ = getElapsed();
		info.logBuffer.append(" sending notify");
		ProviderSession session = null;
		try {
			// Each notification opens a new session, inserts empty values and closes it. A close
			// failure is recorded only when no earlier error was.
			Uri uri = Uri.parse("content://com.htc.mobiledata/intent/com.htc.intent.action.PCO_STATE_CHANGED");
			session = new ProviderSession(getContext(), uri, Boolean.FALSE);
		} catch(Throwable ex) {
			info.error = ex;
		}
		if(session != null) {
			session.setBackoffs(HtcDefinition.SECONDARY_RETRY_DELAYS, HtcDefinition.PRIMARY_RETRY_DELAYS);
			ContentValues cv = new ContentValues();
			try {
				session.insert3(null, cv);
			} catch(Throwable ex) {
				info.error = ex;
			}
			try {
				session.close();
			} catch(Throwable ex) {
				if(info.error == null) {
					info.error = ex;
				}
			}
		}
		return getElapsed() - $;
	}
	private void disableDataControl(RequestInfo info) {
		try {
			Bundle b = new Bundle();
			b.putString("data_control_reason", "pco3or5");
			b.putInt("data_control_value", 0);
			SimSubscriptionUtils.invokeCallLogBundle(false, false, "setPcoDataControlFlag", b);
		} catch(Throwable ex) {
			info.error = ex;
		}
	}
	private long applyMonitor(ApiCall request, RequestInfo info) {
		final long $ = getElapsed();
		info.logBuffer.append("boot");
		notifyPcoState(request, false, info);
		return $ != 0 ? getElapsed() - $ : 0;
	}
	private long handlePcoChange(ApiCall request, RequestInfo info) {
		final long $ = getElapsed();
		info.logBuffer.append("pco");
		notifyPcoState(request, false, info);
		return $ != 0 ? getElapsed() - $ : 0;
	}
	private long checkPco(ApiCall request, RequestInfo info) {
		final long $ = getElapsed();
		info.logBuffer.append("check");
		notifyPcoState(request, true, info);
		return $ != 0 ? getElapsed() - $ : 0;
	}
	private boolean pendingNotify;
}
