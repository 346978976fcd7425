/*
 * Wraps a progress bar in a DelayedCommand dialog, in spinner or horizontal style, and lets
 * callers set progress, max, drawables and message before or after the views exist. Each setter
 * writes straight to progressBar when it is present and otherwise stores the value in a field.
 * onCreate inflates the layout and replays the stored values, and adjustLayout then adjusts
 * padding and panel heights on the dialog built by super.onCreate. In horizontal style every
 * change to the bar queues one message to a ProgressHandler, which rewrites the count and percent
 * labels. show and dismiss record uptime, so a dismiss soon after show waits out the rest of 300
 * ms.
 */
package com.htc.lib1.cc.app;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.htc.lib1.cc.ResAttr;
import com.htc.lib1.cc.ResDimen;
import com.htc.lib1.cc.ResId;
import com.htc.lib1.cc.ResLayout;
import com.htc.lib1.cc.ResStyleable;
import com.htc.lib1.cc.util.text.AllCapsUtil;
import com.htc.lib1.cc.widget.DelayedCommand;
import com.htc.lib1.cc.widget.ShadowLinearLayout;

import java.text.NumberFormat;

public class ProgressDialog extends DelayedCommand 
{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		// Horizontal style builds its own layout and its ProgressHandler here; the handler must
		// exist before refreshProgressText runs below, or no label update is posted.
		if (style == STYLE_HORIZONTAL) { 
			handler = new ProgressHandler(this);
			// The layout id comes from the dialogLayout attribute of the alert dialog style and
			// falls back to alert_dialog_progress when the theme does not set it; the TypedArray
			// is recycled as soon as the id is read.
			TypedArray a = getContext().obtainStyledAttributes(null,
					ResStyleable.AlertDialog, ResAttr.htcAlertDialogStyle, 0);
			int layoutResId = a
					.getResourceId(
							ResStyleable.AlertDialog_android_dialogLayout,
							ResLayout.alert_dialog_progress);
			a.recycle();
			View view = inflater.inflate(layoutResId, null);
			progressBar = (ProgressBar) view.findViewById(ResId.progress);
			progressText = (TextView) view
					.findViewById(android.R.id.text2);
			percentView = (TextView) view
					.findViewById(ResId.progress_percent);
			setDialogContent(view);
		} else if (!hasTitle) {
			// A spinner without a title inflates its own layout, which holds both the bar and the
			// message view.
			TypedArray a = getContext().obtainStyledAttributes(null,
					ResStyleable.AlertDialog, ResAttr.htcAlertDialogStyle, 0);
			int layoutResId = a.getResourceId(
					ResStyleable.AlertDialog_android_layout,
					ResLayout.progress_dialog);
			a.recycle();
			View view = inflater.inflate(layoutResId, null);
			progressBar = (ProgressBar) view.findViewById(android.R.id.progress);
			messageView = (TextView) view.findViewById(android.R.id.message);
			setDialogContent(view);
		} else{
			// With a title nothing is inflated here; adjustLayout looks up the bar and message
			// view in the dialog's own layout after super.onCreate, so until then the setters keep
			// storing values.
			progressBar = null;
			messageView = null;
		}
		// Stored counts are replayed only when positive, so a max of 0 set early is never applied
		// and the bar keeps its own default.
		if (max > 0) {
			setMax(max);
		}
		if (progress > 0) {
			setProgress(progress);
		}
		if (secondaryProgress > 0) {
			setSecondaryProgress(secondaryProgress);
		}
		// Increments are applied after the stored progress: with max 100, setProgress(10) then
		// incrementProgressBy(5) before creation gives 15.
		if (pendingProgressIncrement > 0) {
			incrementProgressBy(pendingProgressIncrement);
		}
		if (pendingSecondaryIncrement > 0) {
			incrementSecondaryProgressBy(pendingSecondaryIncrement);
		}
		if (progressDrawable != null) {
			setProgressDrawable(progressDrawable);
		}
		if (indeterminateDrawable != null) {
			setIndeterminateDrawable(indeterminateDrawable);
		}
		if (message != null) {
			setMessage(message);
		}
		// Unlike the counts, the indeterminate flag is replayed even when false.
		setIndeterminate(indeterminate);
		refreshProgressText();
		// adjustLayout searches the built dialog with findViewById, so it has to run after
		// super.onCreate.
		super.onCreate(savedInstanceState);
		adjustLayout();
	}

	@Override
	public void onStart() {
		super.onStart();
		// started is true only between onStart and onStop.
		started = true;
	}

	@Override
	protected void onStop() {
		super.onStop();
		started = false;
	}

	public void setProgress(int value) {
		// This is gated on progressBar. Before the bar exists the value is only stored in
		// progress, which onCreate reads.
		if (progressBar != null) {
			if(progressBar != null){
				progressBar.setProgress(value);
			}
			// In spinner style refreshProgressText does nothing, so this only matters for the
			// horizontal labels.
			refreshProgressText();
		} else {
			progress = value;
		}
	}

	/**
	 * Every check compares against STYLE_HORIZONTAL, so any other value takes the spinner
	 * branches.
	 */
	private static final int STYLE_SPINNER = 0;
	private static final int STYLE_HORIZONTAL = 1;

	public void setSecondaryProgress(int secondaryProgress) {
		if (progressBar != null) {
			progressBar.setSecondaryProgress(secondaryProgress);
			refreshProgressText();
		} else {
			this.secondaryProgress = secondaryProgress;
		}
	}

	/**
	 * These fields hold setter values while progressBar is null; onCreate and, for a titled
	 * spinner, adjustLayout copy them onto the bar.
	 */
	private int max;
	private int progress;
	private int secondaryProgress;
	private Drawable progressDrawable;
	private Drawable indeterminateDrawable;
	private CharSequence message;
	private boolean indeterminate;
	/**
	 * Early increments add up instead of overwriting: calls of 3 and 4 before creation apply 7 at
	 * once.
	 */
	private int pendingProgressIncrement;
	private int pendingSecondaryIncrement;
	private boolean started;
	/**
	 * Package-private so ProgressHandler can read progress and max from it.
	 */
	ProgressBar progressBar;
	private TextView messageView;
	private int style = STYLE_SPINNER;
	/**
	 * Set by any non-null setMessage and never cleared; adjustLayout uses it to size the
	 * horizontal panels.
	 */
	private boolean hasMessage = false;
	/**
	 * Follows the last setTitle call: true only for non-empty text.
	 */
	private boolean hasTitle = false;

	public void setMax(int max) {
		if (progressBar != null) {
			progressBar.setMax(max);
			refreshProgressText();
		} else {
			this.max = max;
		}
	}

	public void incrementProgressBy(int diff) {
		if (progressBar != null) {
			progressBar.incrementProgressBy(diff);
			refreshProgressText();
		} else {
			pendingProgressIncrement += diff;
		}
	}

	public void incrementSecondaryProgressBy(int diff) {
		if (progressBar != null) {
			progressBar.incrementSecondaryProgressBy(diff);
			refreshProgressText();
		} else {
			pendingSecondaryIncrement += diff;
		}
	}

	public void setProgressDrawable(Drawable d) {
		if (progressBar != null) {
			progressBar.setProgressDrawable(d);
		} else {
			progressDrawable = d;
		}
	}

	public void setIndeterminateDrawable(Drawable d) {
		if (progressBar != null) {
			progressBar.setIndeterminateDrawable(d);
		} else {
			indeterminateDrawable = d;
		}
	}

	public void setIndeterminate(boolean indeterminate) {
		if (progressBar != null) {
			progressBar.setIndeterminate(indeterminate);
		} else {
			this.indeterminate = indeterminate;
		}
	}

	@Override
	public void setMessage(CharSequence message) {
		if(null != message){
			hasMessage = true;
		}
		
		// Horizontal and titled dialogs show the message in the superclass message area, not in
		// messageView, but hasMessage is still set above.
		if(STYLE_HORIZONTAL == style || hasTitle){
			super.setMessage(message);
			return;
		}
		
		if (messageView != null) {
			messageView.setText(message);
		} else {
			// Kept for onCreate, which applies it once messageView is inflated.
			this.message = message;
		}
	}

	TextView percentView;
	TextView progressText;
	private Handler handler;
	NumberFormat percentFormat;
	
	/**
	 * Filled with progress and max by ProgressHandler; when it is null the handler clears both
	 * labels.
	 */
	String progressFormat;

	/**
	 * Posts message 0 only if none is already queued, so a burst of updates collapses into one
	 * refresh that reads the bar's latest values. Spinner style, or horizontal style before
	 * onCreate creates the handler, posts nothing.
	 */
	private void refreshProgressText() {
		if (style == STYLE_HORIZONTAL) {
			if (handler!=null && !handler.hasMessages(0)) {
				handler.sendEmptyMessage(0);
			}
		}
	}

	@Override
	public void setTitle(CharSequence text) {
		super.setTitle(text);
		// A null or empty title leaves hasTitle false, which selects the untitled spinner layout
		// at creation; setTitleEnabled is only switched on here, never back off.
		hasTitle = !TextUtils.isEmpty(text);
		if(hasTitle){
			setTitleEnabled(true);
		}
	}
	
	/**
	 * Uptime in milliseconds from show and dismiss; 0 when no show is pending.
	 */
	private long showTime;
	private long dismissTime;
	public ProgressDialog(Context context) {
		super(context);
		initialize();
	}
	
	private boolean allCaps;
	private void initialize(){
		// %1d and %2d are minimum widths of 1 and 2 for progress and max: 3 of 10 prints as 3/10,
		// and 3 of 5 as "3/ 5".
		progressFormat = "%1d/%2d";
        percentFormat = NumberFormat.getPercentInstance();
        // With no fraction digits the ratio is rounded, e.g. 0.25 shows as 25%.
        percentFormat.setMaximumFractionDigits(0);
        
        setTitleEnabled(false);
        // Read once here; adjustLayout applies it to the spinner's message view.
        allCaps = AllCapsUtil.isAllCaps(getContext());
	}
	
	@Override
	public void show() {
		showTime = SystemClock.uptimeMillis();
		super.show();
	}
	
	@Override
	public void dismiss() {
		dismissTime = SystemClock.uptimeMillis();
		long elapseTime = dismissTime - showTime;
		// A dismiss 120 ms after show sleeps 180 ms on the calling thread. At 300 ms or later, or
		// with showTime 0 because show did not run, the delay is not positive and no wait happens.
		long dismissDelayTime = 300 - elapseTime;
		// keep the dialog shown for at least 300 ms
		if(0 < elapseTime && 0 < dismissDelayTime){
			try {
				Thread.sleep(dismissDelayTime);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		super.dismiss();
		
		// Reset so a later dismiss without a new show does not wait.
		showTime = 0;
		dismissTime = 0;
	}
	
	private void adjustLayout(){
		// Untitled spinner: parentPanel wraps its content when it is a ShadowLinearLayout, the
		// message gets allCaps, and the message's parent gets equal top and bottom padding of
		// margin_m.
		if(STYLE_HORIZONTAL != style && !hasTitle){
			View tmpParent = findViewById(ResId.parentPanel);
	    	if(tmpParent instanceof ShadowLinearLayout){ 
	    		ShadowLinearLayout tmpParentLayout = (ShadowLinearLayout)tmpParent;
	    		tmpParentLayout.setLayoutArg(LinearLayout.LayoutParams.WRAP_CONTENT);
	    	}
	    	
	    	if(messageView != null){
	    		messageView.setAllCaps(allCaps);
	    	}
	    	
	    	ViewGroup tmpViewGroup = messageView == null ? null : (ViewGroup) messageView
   					.getParent();
	    	if(tmpViewGroup != null){
	    		Resources res = getContext().getResources();
	    		int marmargin_mOffset = res
	   					.getDimensionPixelOffset(ResDimen.margin_m);
	    		tmpViewGroup.setPadding(tmpViewGroup.getPaddingLeft(), marmargin_mOffset, tmpViewGroup.getPaddingRight(), marmargin_mOffset);
	    	}
    	}else if(STYLE_HORIZONTAL != style && hasTitle){
    		// Titled spinner: the bar and message come from the dialog's own layout, so the bar is
    		// made visible and the stored values are copied onto it; from now on the public
    		// setters act on this bar.
    		progressBar = (ProgressBar) findViewById(android.R.id.progress);
    		messageView=(TextView)findViewById(ResId.message);
    		progressBar.setVisibility(View.VISIBLE);
    		if (max > 0) {
    			progressBar.setMax(max);
    		}
    		if (progress > 0) {
    			progressBar.setProgress(progress);
    		}
    		if (secondaryProgress > 0) {
    			progressBar.setSecondaryProgress(secondaryProgress);
    		}
    		if (progressDrawable != null) {
    			progressBar.setProgressDrawable(progressDrawable);
    		}
    		if (indeterminateDrawable != null) {
    			progressBar.setIndeterminateDrawable(indeterminateDrawable);
    		}
    		progressBar.setIndeterminate(indeterminate);
    	}
		
		// With a message, the custom panel stops taking extra weight and the content panel loses
		// its minimum height. Without one, the custom area gets DelayedCommand's minimum panel
		// height and the bar's parent gets margin_m_2 top and margin_l bottom padding.
		if(STYLE_HORIZONTAL == style){
			if(hasMessage){
				View customPanel = findViewById(ResId.customPanel);
				if(customPanel != null){
					ViewGroup.LayoutParams params = customPanel.getLayoutParams();
					if(params instanceof LinearLayout.LayoutParams){
						((LinearLayout.LayoutParams) params).weight = 0f;
						customPanel.setLayoutParams(params);
					}
				}
			}
			if(hasMessage){
				findViewById(ResId.contentPanel).setMinimumHeight(0);
			}else{
				findViewById(ResId.custom).setMinimumHeight(DelayedCommand.getMinimumPanelHeight(getContext(), false));
			}
			
			if(!hasMessage){
				ViewGroup tmpViewGroup = progressBar == null ? null : (ViewGroup)progressBar.getParent();
				if(tmpViewGroup != null){
					Resources res = getContext().getResources();
					tmpViewGroup.setPadding(tmpViewGroup.getPaddingLeft(),
								res.getDimensionPixelOffset(ResDimen.margin_m_2),
								tmpViewGroup.getPaddingRight(),
								res.getDimensionPixelOffset(ResDimen.margin_l));																									
				}
			}
		}
	}
}
