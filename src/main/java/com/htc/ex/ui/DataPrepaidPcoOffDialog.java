/*
 * Shows a cancelable yes/not-now prompt for the prepaid data-off case. Yes launches a portal
 * activity by its implicit action and then finishes; not-now and cancel only finish. wrapDialog
 * builds the dialog only when none is passed in and returns any given dialog as is.
 */
package com.htc.ex.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.htc.apputil2.cmd.CmdInfo;
import com.htc.lib1.cc.widget.am;
import com.htc.lib1.cc.widget.an;
import com.htc.mobiledata.R;
import com.htc.telecomm.PopupKind;
import com.htc.telecomm.ui.ThemedCompatActivity;

public class DataPrepaidPcoOffDialog extends ThemedCompatActivity {

	/**
	 * Expected tag of your activity.
	 */
	@Override
	public String getLogTag() {
		return "TcUiDtPrepOff";
	}

	@Override
	public void configure(Context context, CmdInfo info) {
		info.tag = "com.android.phone";
		info.label = "com.htc.intent.action.SERVICE_REQUEST";
		info.level = PopupKind.PREPAID_PCO_DATA_OFF_WARNING.ordinal();
		info.message = "com.htc.telecomm.intent.REQUEST";
	}

	@Override
	public Dialog wrapDialog(Dialog dialog) {
		if (dialog == null) {
			am alert = new an(getContext(true)).a();
			alert.setTitle(getContext(true).getString(R.string.pco_add_mobile_service_title2));
			alert.a(getContext(true).getString(R.string.pco_add_mobile_service_message2));
			alert.setCancelable(true);
			alert.setCanceledOnTouchOutside(false);
			alert.a(Dialog.BUTTON_POSITIVE, getContext(true).getString(R.string.va_yes), handler.obtainMessage(1));
			alert.a(Dialog.BUTTON_NEGATIVE, getContext(true).getString(R.string.pco_not_now_button), handler.obtainMessage(2));
			// Uses a separate code from the negative button, although the handler treats both the
			// same.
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
				Intent intent = new Intent("com.htc.setupwizard.VZW_PREPAID_PORTAL");
				// Required for starting an activity when getContext(false) is not an activity
				// context.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// The launch can throw, for example ActivityNotFoundException when no activity
				// handles the action. The error is logged and the activity still finishes.
				try {
					getContext(false).startActivity(intent);
				} catch (Throwable thr) {
					Log.e(getLogTag(), "fail to launch portal", thr);
				}
				finish();
				break;
			case 2: // cancel
			// Not-now and cancel share one path.
			case 3: // canceled
				finish();
				break;
			}
		}
	};
}
