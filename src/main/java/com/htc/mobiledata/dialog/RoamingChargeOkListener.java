/*
 * Closes the roaming-charge warning on OK. No result, feedback or service request is sent.
 */
package com.htc.mobiledata.dialog;

import android.content.DialogInterface;

class RoamingChargeOkListener implements DialogInterface.OnClickListener {
	final RoamingChargeWarningDialog dialog;
	
	RoamingChargeOkListener(final RoamingChargeWarningDialog dialog) {
		this.dialog = dialog;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		this.dialog.finish();
	}
}
