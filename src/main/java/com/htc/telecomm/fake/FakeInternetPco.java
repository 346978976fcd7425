/*
 * Fakes an internet PCO event without sending anything. It returns two parcels keyed by the
 * receiver's prefix: a titled position of 0, and a count of 0 stamped 12 seconds after the
 * trigger.
 */
package com.htc.telecomm.fake;

import android.content.Intent;

import com.htc.apputil2.ApiCall;
import com.htc.telecomm.events.BaseIntentReceiver;
import com.htc.telecomm.parcel.CountParcel;
import com.htc.telecomm.parcel.TitledPositionParcel;

public class FakeInternetPco extends BaseIntentReceiver {

	@Override
	public String getAction() {
		return isFakeEnabled() ? "com.htc.telecomm.FAKE_INTERNET_PCO0" : null;
	}

	@Override
	public ApiCall[] getIntentValues(Long timestamp, Intent originalIntent, StringBuilder getterLog) {
		ApiCall[] result = null;
    	if (isFakeEnabled()) {
	    	result = new ApiCall[2];
	    	TitledPositionParcel pco = new TitledPositionParcel(getKeyPrefix());
	    	pco.position = 0;
	    	result[0] = pco;
	    	CountParcel count = new CountParcel(getKeyPrefix());
	    	// A null trigger time gives 0; otherwise, for example, 1000 becomes 13000.
	    	count.timestamp = (timestamp != null) ? (timestamp + 12000L) : 0;
	    	count.count = 0;
	    	result[1] = count;
    	}
		return result;
	}

}
