/*
 * Command activity that accepts only the "onCreate" command and finishes on the back key. It
 * juggles two dialog slots: shown and pending. Losing the top position, or a display change,
 * either dismisses the shown dialog (in combo mode) or parks it as pending. Becoming topmost again
 * passes the pending dialog through wrapDialog to make it the shown dialog again.
 */
package com.htc.apputil2.cmd;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

public class DialogCmd extends CommandActivity {

	private Dialog shown;
	/**
	 * A dialog that was put aside, not in combo mode, to be shown again by onVisibilityChanged(true).
	 */
	private Dialog pending;

	@Override
	public String getLogTag() {
		return "CmdDialog";
	}

	@Override
	public boolean handleCommand(String command, Bundle extras) {
		return TextUtils.equals(command, "onCreate");
	}

	@Override
	public boolean onBackKey(Bundle extras) {
		if (this.isLogEnabled()) {
			// extras must be non-null here, because getString is called on it.
			Log.d(this.getLogTag(), "receive sysKey: " + extras.getString("reason"));
		}
		
		this.finish();
		return true;
	}
	
	@Override
	public void onVisibilityChanged(boolean topmost) {
		if (topmost) {
			this.getWindowContext();
		} else {
			this.updateVisibility(false);
		}
	}

	public Dialog wrapDialog(Dialog dialog) { return dialog; }
	
	@Override
	public void onDisplayChanged(boolean comboMode) {
		this.updateVisibility(comboMode);
	}

	private void getWindowContext() {
		// Runs only when no dialog is shown. A wrapDialog failure is swallowed, and a null result
		// keeps pending as it is. If the wrapper returns a different dialog, the old pending one
		// is dismissed; if it returns the same one, pending is only cleared so it is not dismissed
		// later.
		if (this.shown == null) {
			Throwable error = null;
			try {
				this.shown = wrapDialog(this.pending);
			} catch (Throwable err) { error = err; }
			
			if (this.shown != null) {
				if (this.shown != this.pending) {
					if (this.pending != null) {
						try {
							this.pending.dismiss();
						} catch (Throwable t) {}
						this.pending = null;
					}
				} else {
					this.pending = null;
				}
			}
		}
	}
	
	private void updateVisibility(boolean comboMode) {
		// cancel paused dialog
		if (this.pending != null) {
			this.pending.dismiss();
			this.pending = null;
		}
		if (comboMode) {
			if (this.shown != null) {
				this.shown.dismiss();
			}
		} else {
			this.pending = this.shown;
		}
		this.shown = null;
	}
}
