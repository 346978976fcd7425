/*
 * Fakes a quick-boot state. For both intent and URI triggers it returns one LockParcel, keyed by
 * the receiver's prefix and marked locked. The values are built whether or not fakes are enabled;
 * only the action depends on the flag.
 */
package com.htc.telecomm.fake;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;

import com.htc.apputil2.ApiCall;
import com.htc.telecomm.events.BaseIntentReceiver;
import com.htc.telecomm.parcel.LockParcel;

public class FakeQuickBoot extends BaseIntentReceiver {

	@Override
	public String getAction() {
		return isFakeEnabled() ? "com.htc.telecomm.FAKE_QUICK_BOOT" : null;
	}

	@Override
	public ApiCall[] getIntentValues(Long timestamp, Intent originalIntent, StringBuilder getterLog) {
		return buildStatusArray(timestamp, getterLog);
	}

	@Override
	public ApiCall[] getUriValues(Long timestamp, Uri uri, ContentValues values, StringBuilder getterLog) {
		return buildStatusArray(timestamp, getterLog);
	}

	private ApiCall[] buildStatusArray(Long timestamp, StringBuilder getterLog) {
		ApiCall[] result = new ApiCall[] {
			new LockParcel(getKeyPrefix())
		};
		((LockParcel)result[0]).locked = true;
		// The single element is known to be a LockParcel, so the cast above holds.
		return result;
	}

}
