/*
 * Shows a cancelable popup whose text is the string stored under the "Popup" bundle key.
 * handleCommand takes that key from create, new-intent and restore commands and finishes when the
 * key is absent; onSaveState writes it back. Display callbacks move the dialog between shownDialog
 * and pendingDialog: becoming visible reuses or builds a dialog for popupKey, and becoming hidden
 * parks the shown dialog as pending. The back key and the dialog's cancel message both clear
 * popupKey and finish.
 */
package com.htc.ex.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.htc.apputil2.cmd.CmdInfo;
import com.htc.lib1.cc.widget.am;
import com.htc.lib1.cc.widget.an;
import com.htc.telecomm.PopupKind;
import com.htc.telecomm.ui.ThemedActivity;

public class CancelablePopupDialog extends ThemedActivity {

	/**
	 * Expected tag of your activity.
	 */
	@Override
	public String getLogTag() {
		return "TcUiPopup";
	}

	@Override
	public void configure(Context context, CmdInfo info) {
		info.tag = "com.android.phone";
		info.label = "com.htc.intent.action.SERVICE_REQUEST";
		info.level = PopupKind.CANCELABLE_POPUP.ordinal();
		info.message = "com.htc.telecomm.intent.REQUEST";
	}

	@Override
	public void onSaveState(Bundle outState) {
		// A null key is not written, so a later restore finds no Popup entry and handleCommand
		// finishes.
		if (popupKey != null) {
			outState.putString("Popup", popupKey);
		}
	}

	@Override
	public boolean handleCommand(String action, Bundle state) {
		// Becomes true only when a non-null key differs from the current one. For example, current
		// "A" with incoming "A" gives false, and incoming "B" gives true.
		boolean popupChanged = false;
		if (TextUtils.equals(action, "onCreate") || TextUtils.equals(action, "onNewIntent") ||
				TextUtils.equals(action, "onRestoreInstanceState")) {
			String popup = null;
			if (state != null) {
				popup = state.getString("Popup");
			}
			if (popup == null) {
				// With no key there is nothing to show. The activity ends while popupKey keeps its
				// earlier value.
				finish();
			} else if (!TextUtils.equals(popup, popupKey)) {
				popupKey = popup;
				popupChanged = true;
			}
		}
		return popupChanged;
	}

	@Override
	public boolean onBackKey(Bundle state) {
		if (isLogEnabled()) {
			Log.d(getLogTag(), "receive sysKey: " + state.getString("reason"));
		}
		// Cleared before finish so that onSaveState stores no key.
		popupKey = null;
		finish();
		return true;
	}

	@Override
	public void onVisibilityChanged(boolean displayOn) {
		if (displayOn) {
			recreateOthers();
		} else {
			updateVisibility(false);
		}
	}

	@Override
	public void onDisplayChanged(boolean displayOn) {
		updateVisibility(displayOn);
	}

	private void setDialogText(Dialog dialog, String text) {
		if (dialog != null && dialog instanceof am) {
			am alert = (am) dialog;
			alert.a(text);
		}
	}

	private void recreateOthers() {
		// Compares the wanted key with the one last applied to a dialog, so an existing dialog is
		// only updated when the two differ.
		boolean textChanged = !TextUtils.equals(popupKey, shownPopupKey);
		if (shownDialog != null) {
			if (textChanged) {
				setDialogText(shownDialog, popupKey);
			}
		} else if (pendingDialog != null) {
			if (textChanged) {
				setDialogText(pendingDialog, popupKey);
			}
			// A dialog parked by updateVisibility(false) is promoted back to shown instead of
			// building a new one.
			shownDialog = pendingDialog;
			pendingDialog = null;
		} else {
			// Reached only when no dialog exists at all. Cancelling posts what=1 to handler, which
			// clears the key and finishes.
			am alert = new an(getContext(true)).a();
			alert.a(popupKey);
			alert.setCancelable(true);
			alert.setCanceledOnTouchOutside(false);
			alert.setCancelMessage(handler.obtainMessage(1));
			alert.show();
			shownDialog = alert;
		}
		// Recorded even when nothing changed, so the comparison above stays accurate on the next
		// call.
		shownPopupKey = popupKey;
	}

	private void updateVisibility(boolean displayOn) {
		// Any older pending dialog is dismissed first, so at most one dialog is ever pending.
		if (pendingDialog != null) {
			pendingDialog.dismiss();
			pendingDialog = null;
		}
		if (displayOn) {
			if (shownDialog != null) {
				shownDialog.dismiss();
			}
		} else {
			// When hidden, the shown dialog is kept rather than dismissed so that recreateOthers
			// can reuse it.
			pendingDialog = shownDialog;
		}
		// Both branches leave no shown dialog, so the next recreateOthers call either promotes the
		// pending dialog or builds a new one.
		shownDialog = null;

	}

	/**
	 * Package-private, unlike the other fields; null means there is nothing to show.
	 */
	String popupKey;
	private String shownPopupKey;
	private Dialog shownDialog;
	private Dialog pendingDialog;

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: // dismissed
				popupKey = null;
				finish();
				break;
			}
		}
	};
}
