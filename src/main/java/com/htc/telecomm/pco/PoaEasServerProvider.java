/*
 * Field request for the PCO0_POA_EAS_SERVER key under GlobalEnumProvider's authority string, open
 * only to contexts that pass isRadioSigned. An update from a caller whose request.count is null or
 * fails isOwnUid gets a missing or non-positive time replaced with elapsedRealtime before the base
 * update runs. After every update, a service start is forwarded, carrying the ParcelStubAc class
 * name in a bundle.
 */
package com.htc.telecomm.pco;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.os.SystemClock;

import com.htc.apputil2.IntentForwarder;
import com.htc.apputil2.cmd.BlankRequest;
import com.htc.apputil2.cmd.CallRequest;
import com.htc.telecomm.HtcDefinition;
import com.htc.telecomm.HtcDefinition.PROVIDER_FIELD_STATUS;
import com.htc.telecomm.parcel.ParcelStubAc;

public class PoaEasServerProvider extends BlankRequest {
	// category - field name
	@Override
	public Enum getKey() {
		return PROVIDER_FIELD_STATUS.PCO0_POA_EAS_SERVER;
	}; 

	// category - uri authority
	@Override
	public String getExpectedPackage() {
		return "com.htc.telecomm.global";
	} 

	@Override
	public boolean isAllowed(CallRequest request) {
		return isRadioSigned(getContext());  
	}    

	// query
	@Override
	public boolean queryAllowed(CallRequest request, final String[] projection, final String whereClause, final String[] queryParam, final String sortOrder) {

		// The base decision is the value returned, and nothing below changes it.
		boolean result = super.queryAllowed(request, projection, whereClause, queryParam, sortOrder);

		if (result && (request.count == null || !isOwnUid(request.count))) {
			if (request.result != null && request.result instanceof Cursor) { 
				long value = SystemClock.elapsedRealtime();  
				Cursor cursor = (Cursor)request.result;
				long rowTime = 0;
				try {
					if (cursor.moveToFirst()) {
						int index = cursor.getColumnIndex("time");  	
						if (index >= 0 && !cursor.isNull(index)) {
							rowTime = cursor.getLong(index);                    
						}
					}
				}
				catch (Throwable ignored) {
				}                
			}
		}
		return result;
	}

	@Override
	public boolean updateAllowed(CallRequest request, final ContentValues initialValues, final String where, final String[] whereArgs) { 
		ContentValues source = initialValues;
		// The time column is checked only when the caller is not this process's own uid and a data
		// value is being written.
		if (request.count == null || !isOwnUid(request.count)) {
			if (initialValues.containsKey("data")) {
				String data = initialValues.getAsString("data");
				Long timestamp = initialValues.getAsLong("time");
				// A null or non-positive time, such as 0, is replaced in a copy: time is removed
				// and set to elapsedRealtime, so the caller's ContentValues stays as it was.
				if (timestamp == null || timestamp <= 0) {
					ContentValues modified = new ContentValues(initialValues);        		
					modified.remove("time");
					modified.put("time", SystemClock.elapsedRealtime());
					source = modified;
				}
			} 
		}

		// The base update receives either the original values or the modified copy.
		boolean result = super.updateAllowed(request, source, where, whereArgs);

		Bundle data = new Bundle();
		data.putStringArray("RequestClass", new String[] { ParcelStubAc.class.getName() });                        
		// The forward runs whatever the base update returned, and its outcome replaces any error
		// the base update left in request.error.
		request.error = IntentForwarder.startComponent(getContext(), HtcDefinition.TELECOMM_SERVICE_CLASS, "com.htc.telecomm.intent.REQUEST", data);
		return result;

	} 
}
