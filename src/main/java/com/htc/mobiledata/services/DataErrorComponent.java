/*
 * Service component that handles data-error and MIP-error requests, reads stored error codes from
 * settings through the owning service, turns them into notification text, and forwards MIP errors
 * by intent to another package. Data-error request types are matched only while the data-error
 * feature is enabled, ahead of the normal dispatch. Work for this component is done by a
 * DataErrorLogger task created per component.
 */
package com.htc.mobiledata.services;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.htc.apputil.ProviderStore;
import com.htc.apputil.ServiceRequest;
import com.htc.apputil.WorkRequest;
import com.htc.mobiledata.DataSettingKey;
import com.htc.mobiledata.MobileDataService;
import com.htc.mobiledata.R;
import com.htc.mobiledata.dialog.DataErrorNotificationDialog;
import com.htc.mobiledata.DeviceDataUtil;

public class DataErrorComponent extends ServiceRequest._ServiceComponent {

	@Override
	public String getLogTag() {
		return "MdScDtErr";
	}
	
	// Requests handled only while data error support is enabled
	private static final Class[] dataErrorRequestTypes = {
		RqojDataErrorNotification.class, ServiceRequest._ServiceComponent.BootUpRequest.class,
		RqojLteEmmCauseCode.class, RqojDataErrSettingChange.class,
		RqojDataErrorDisplay.class, RqojClearStoredDataErrorCode.class,
		RqojDataErrorConnectivityChange.class
	}; 
	/**
	 * MIP-related request types returned by getRequestTypes, independent of the data-error feature
	 * check.
	 */
	private static final Class[] mipErrorRequestTypes = {
		RqojMipError.class, RqojMipErrorForward.class,
		RqojDataErrPhoneChanged.class
	};

	@Override
	protected boolean dispatch(ServiceRequest._ServiceComponent.Request message) {
		// When the feature is disabled, dispatchMatching is never called, and unmatched messages
		// in either case fall through to the base dispatch.
		if (DeviceDataUtil.isDataErrorEnabled() && super.dispatchMatching(message, dataErrorRequestTypes, null))
			return true;
		return super.dispatch(message);
	}
	
	@Override
	protected Class[] getRequestTypes() {
		return mipErrorRequestTypes;
	}

	@Override
	public WorkRequest createTask() {
		return new DataErrorLogger(this);
	}
	
	/**
	 * Returns the Throwable reported by the service's forwardIntent, or an
	 * UnsupportedOperationException when there is no service; sbError is an optional log buffer.
	 */
	Throwable forwardToVdmc(Context context, String errorCode, StringBuilder sbError) {
		if (sbError != null)
			sbError.append(" forwarding to vdmc errorCode:"+errorCode);
		Intent intent = new Intent("com.htc.phone.action.miperror");
		// Setting the package limits delivery of the MIP error action to that one application.
		intent.setPackage("com.redbend.vdmc");
		intent.putExtra("errorCode", errorCode);
		final MdServiceComponent dataSource = getService();
		Throwable throwable = dataSource != null ?
				dataSource.forwardIntent(intent, "com.htc.permission.APP_DEFAULT") :
				new UnsupportedOperationException("no shared existed");
		return throwable;
	}
	
	/**
	 * Yields a code only when the setting read had no error, a ProviderStore could be created and
	 * evaluation left no error and a non-null code; every other path, including a null source,
	 * returns null.
	 */
	Integer getErrorCode(MdServiceComponent settingSource, Enum<?> key) {
		StatusResult errorStatus = null, statusResult = null;
		if (settingSource != null) {
			statusResult = settingSource.getSetting(key, getLogTag());
			errorStatus = statusResult.error == null ? statusResult : null;
		}
		if (errorStatus != null) {
			ProviderStore providerStore = errorStatus.createStatus();
			if (providerStore == null)
				return null;
			errorStatus.evaluate(providerStore, null, "under");
			if (errorStatus.error == null && errorStatus.code != null)
				return errorStatus.code.intValue();
		}
		return null;
	}
	
	/**
	 * Unlike getErrorCode, a failed read returns its error directly; otherwise an error or
	 * non-empty status text after evaluation triggers evaluateWithLong, whose resulting error
	 * (possibly null) is returned.
	 */
	final Throwable getErrorThrowable(MdServiceComponent settingSource, Enum<?> key) {
		StatusResult errorStatus = null, statusResult = null;
		Throwable throwable = null;
		if (settingSource != null) {
			statusResult = settingSource.getSetting(key, getLogTag());
			if (statusResult.error != null) {
				throwable = statusResult.error;
			} else errorStatus = statusResult;
		}
		if (errorStatus != null) {
			ProviderStore providerStore = errorStatus.createStatus();
			if (providerStore != null) {
				errorStatus.evaluate(providerStore, null, "under");
				if (errorStatus.error != null || !TextUtils.isEmpty(errorStatus.statusText)) {
					errorStatus.evaluateWithLong(providerStore, null, (Long) null, null, "not update");
					throwable = errorStatus.error;
				}
			}
		}
		return throwable;
	}
	
	/**
	 * Only null fields are read, so codes already set are kept; with esm preset to 5 and all reads
	 * empty, the result is still true.
	 */
	boolean fillErrorCodes(MdServiceComponent settingSource, DataErrorCodes errorCodes) {
		if (errorCodes.esmErrorCode == null)
			errorCodes.esmErrorCode = getErrorCode(settingSource, DataSettingKey.DATA_ERROR_LTE_ESM);
		if (errorCodes.emmErrorCode == null)
			errorCodes.emmErrorCode = getErrorCode(settingSource, DataSettingKey.DATA_ERROR_LTE_EMM);
		if (errorCodes.ehrpdErrorCode == null)
			errorCodes.ehrpdErrorCode = getErrorCode(settingSource, DataSettingKey.DATA_ERROR_EHRPD);
		if (errorCodes.mipErrorCode == null)
			errorCodes.mipErrorCode = getErrorCode(settingSource, DataSettingKey.DATA_ERROR_MIP);
		return errorCodes.hasErrorCode();
	}
	
	/**
	 * The log argument is passed as the PendingIntent flags; Android treats intents with equal
	 * action and component plus request code 34 as one pending request, so the flags decide reuse
	 * or update.
	 */
	PendingIntent createRequestIntent(Context context, int log) {
		Intent intent = new Intent("com.htc.mobiledata.intent.REQUEST");
		intent.setPackage(context.getPackageName());
		intent.setClass(context, MobileDataService.class);
		intent.putExtra("event", 34);
		PendingIntent requestIntent = PendingIntent.getService(context, 34, intent, log);
		return requestIntent;
	}
	
	void showErrorNotification(Context context, DataErrorCodes errorCodes) {
		StringBuilder sbErrorCode = new StringBuilder();
		sbErrorCode.append(context.getString(R.string.mobiledata_error_notification_sprint)).append("\n");
		// The LTE line appears only if ESM or EMM is present, so esm 12 with mip 3 yields the
		// header, "LTE: ESM-12", then "MIP: 3".
		if (errorCodes.esmErrorCode != null || errorCodes.emmErrorCode != null) {
			sbErrorCode.append("LTE:");
			if (errorCodes.esmErrorCode != null)
				sbErrorCode.append(" ESM-").append(errorCodes.esmErrorCode);
			if (errorCodes.emmErrorCode != null)
				sbErrorCode.append(" EMM-").append(errorCodes.emmErrorCode);
			sbErrorCode.append("\n");
		}
		if (errorCodes.ehrpdErrorCode != null)
			sbErrorCode.append("EHRPD: ").append(errorCodes.ehrpdErrorCode).append("\n");
		if (errorCodes.mipErrorCode != null)
			sbErrorCode.append("MIP: ").append(errorCodes.mipErrorCode).append("\n");
		
		DataErrorNotificationDialog.showErrorMessage(context, sbErrorCode.toString());
	}
	/**
	 * Encodes a tri-state flag as '1' for true, '0' for false and '-' for null.
	 */
	void appendFlag(StringBuilder sbDesc, Boolean value) {
		sbDesc.append((value != null) ? (value.booleanValue() ? '1' : '0') : '-');
	}
}
