/*
 * Treats every dialog button alike: cancels the activity's notification, starts its feature's
 * network PIN request, then finishes the activity.
 */
package com.htc.omacp;

import android.content.DialogInterface;

class DialogClickListener implements DialogInterface.OnClickListener
{
	final OmaCpDialogActivity activity;
	
	DialogClickListener(OmaCpDialogActivity a_theActivity)
	{
		this.activity = a_theActivity;
	}

	@Override
	public void onClick(DialogInterface a_theInterface, int a_theIndex)
	{
		this.activity.cancelNotification();
		this.activity.mFeature.showNetworkPinRequest();
		
        this.activity.finish();
	}

}
