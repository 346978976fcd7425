/*
 * Rewrites the horizontal ProgressDialog's count and percent labels each time a message arrives,
 * reading progress and max from the dialog's bar. With a progressFormat it writes the formatted
 * count and the ratio as a percent; with none it clears both labels. Without a bar it shows 0 over
 * 100.
 */
package com.htc.lib1.cc.app;

import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;

class ProgressHandler extends Handler {
	final ProgressDialog dialog;
	ProgressHandler(ProgressDialog dialog) {
		this.dialog = dialog;
	}
	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		int progress;
		int max;
		if (dialog.progressFormat != null) {
			progress = dialog.progressBar != null ? dialog.progressBar.getProgress() : 0;
			max = dialog.progressBar != null ? dialog.progressBar.getMax() : 100;
			dialog.progressText.setText(String.format(
					dialog.progressFormat,
					progress,
					max));
			
			// Progress 30 of max 120 gives 0.25, shown as 25% in a normal-style span.
			double percent = (double)progress / (double)max;
			SpannableString tmp = new SpannableString(dialog.percentFormat.format(percent));
			tmp.setSpan(new StyleSpan(Typeface.NORMAL), 0, tmp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			dialog.percentView.setText(tmp);
			
		} else {
			dialog.progressText.setText("");
			dialog.percentView.setText("");
		}
	}
}
