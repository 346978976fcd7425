/*
 * Shows a cancelable warning with activate and don't-activate buttons when wrapDialog is handed no
 * existing dialog. Each button and the cancel action post a distinct message to handler. Activate
 * sends an explicit request intent naming ActiveParcel to the telecomm service through
 * IntentForwarder and then finishes; the other two only finish.
 */
package com.htc.ex.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.htc.apputil2.IntentForwarder;
import com.htc.apputil2.cmd.CmdInfo;
import com.htc.lib1.cc.widget.am;
import com.htc.lib1.cc.widget.an;
import com.htc.mobiledata.R;
import com.htc.telecomm.HtcDefinition;
import com.htc.telecomm.PopupKind;
import com.htc.telecomm.ui.ThemedCompatActivity;
import com.htc.telecomm.parcel.ActiveParcel;

public class DataPostpaidPcoOffActivateDialog extends ThemedCompatActivity {

	/**
	 * Expected tag of your activity.
	 */
	@Override
	public String getLogTag() {
		return "TcUiDtPospOffAct";
	}

	@Override
	public void configure(Context context, CmdInfo info) {
		info.tag = "com.android.phone";
		info.label = "com.htc.intent.action.SERVICE_REQUEST";
		info.level = PopupKind.POSTPAID_PCO_DATA_NOT_ACTIVATE_WARNING.ordinal();
		info.message = "com.htc.telecomm.intent.REQUEST";
	}

	@Override
	public Dialog wrapDialog(Dialog dialog) {
		// An existing dialog is returned unchanged, so the buttons are wired only when the dialog
		// is first built.
		if (dialog == null) {
			am alert = new an(getContext(true)).a();
			alert.setTitle(getContext(true).getString(R.string.pco_notification_ready_to_activate));
			alert.a(getContext(true).getString(R.string.pco_activate_message));
			alert.setCancelable(true);
			alert.setCanceledOnTouchOutside(false);
			alert.a(Dialog.BUTTON_POSITIVE, getContext(true).getString(R.string.pco_activate_button), handler.obtainMessage(1));
			alert.a(Dialog.BUTTON_NEGATIVE, getContext(true).getString(R.string.pco_dont_activate_button), handler.obtainMessage(2));
			alert.setCancelMessage(handler.obtainMessage(3));
			alert.show();
			dialog = alert;
		}
		return dialog;
	}

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: // ok
				Intent intent = new Intent("com.htc.telecomm.intent.REQUEST");
				intent.setPackage(getContext(false).getPackageName());
				// Setting both the package and the class makes the intent explicit, aimed at this
				// app's telecomm service class.
				intent.setClass(getContext(false), HtcDefinition.TELECOMM_SERVICE_CLASS);
				intent.putExtra("RequestClass", new String[] { ActiveParcel.class.getName() });
				new IntentForwarder(0, intent, 3).startService(getContext(false), null, null);
				// Runs straight after the start is handed to the forwarder, without waiting for
				// the service.
				finish();
				break;
			case 2: // cancel
				finish();
				break;
			case 3: // dismissed
				finish();
				break;
			}
		}
	};
}
