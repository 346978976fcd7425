/*
 * Shows a cancelable one-button notice for the postpaid data-off case. The OK button posts what=1
 * and cancelling posts what=2, and both end the activity. wrapDialog builds and shows the dialog
 * only when handed null; otherwise it passes the given dialog through.
 */
package com.htc.ex.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.htc.apputil2.cmd.CmdInfo;
import com.htc.lib1.cc.widget.am;
import com.htc.lib1.cc.widget.an;
import com.htc.mobiledata.R;
import com.htc.telecomm.PopupKind;
import com.htc.telecomm.ui.ThemedCompatActivity;

public class DataPostpaidPcoOffDialog extends ThemedCompatActivity {

	/**
	 * Expected tag of your activity.
	 */
	@Override
	public String getLogTag() {
		return "TcUiDtPospOff";
	}

	@Override
	public void configure(Context context, CmdInfo info) {
		info.tag = "com.android.phone";
		info.label = "com.htc.intent.action.SERVICE_REQUEST";
		info.level = PopupKind.POSTPAID_PCO_DATA_OFF_WARNING.ordinal();
		info.message = "com.htc.telecomm.intent.REQUEST";
	}

	@Override
	public Dialog wrapDialog(Dialog dialog) {
		if (dialog == null) {
			am alert = new an(getContext(true)).a();
			alert.setTitle(getContext(true).getString(R.string.pco_add_mobile_service_title));
			alert.a(getContext(true).getString(R.string.pco_add_mobile_service_message));
			alert.setCancelable(true);
			// A touch outside does not cancel, so the dialog closes only through the button or a
			// cancel such as back.
			alert.setCanceledOnTouchOutside(false);
			alert.a(Dialog.BUTTON_POSITIVE, getContext(true).getString(R.string.btn_ok), handler.obtainMessage(1));
			alert.setCancelMessage(handler.obtainMessage(2));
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
			// Both codes fall through to the same finish.
			case 2: // dismissed
				finish();
				break;
			}
		}
	};
}
