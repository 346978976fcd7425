/*
 * Shows the dialog named by the DIALOG_TYPE extra and finishes as soon as it is clicked, cancelled
 * or dismissed. Type 1 is an indeterminate progress dialog and 2 asks for a digits-only PIN. Types
 * 3 and 4 show success or failure after removing dialog 1, and 5 asks for confirmation with a
 * message taken from DIALOG_MSG. Theme listeners registered in onCreate are removed in onDestroy,
 * and onPause removes all five dialog ids.
 */
package com.htc.omacp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.htc.c.b.a;
import com.htc.lib1.cc.widget.HtcEditText;
import com.htc.lib1.cc.widget.am;
import com.htc.lib1.cc.widget.an;
import com.htc.mobiledata.R;
import com.htc.omacp.util.Logger;

public class OmaCpDialogActivity extends Activity implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener, DialogInterface.OnDismissListener {
	static boolean debug = a.a;
	OmaCpFeature mFeature = null;
	private Context mContext;
	HtcEditText pinEdit;
	
	int mDialogId;
	private Intent mIntent;

    private float htcFontScale = 0.0f;
    private int fontVersion = 2014;
    boolean mHasThemeChange = false;
    /**
     * The same listener is registered for ids 0 and 1 in onCreate and unregistered for both in
     * onDestroy.
     */
    com.htc.lib1.cc.d.f mThemeChangeL = new ThemeChangeListener(OmaCpDialogActivity.this);

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        boolean appliedHtcFontScale = com.htc.d.a.a.b(this);
        // The scale captured at creation is what onResume passes to com.htc.d.a.a.a.
        htcFontScale = getResources().getConfiguration().fontScale;
        if(debug) Log.d("OmaCpDialogActivity", "[onCreate]appliedHtcFontscale:" + appliedHtcFontScale + " htcFontScale:" + htcFontScale);
        
    	super.onCreate(savedInstanceState);

    	//Register theme/font scale changed listener
        com.htc.lib1.cc.d.c.a(this, 0);
        com.htc.lib1.cc.d.c.a(this, 0, mThemeChangeL);
        com.htc.lib1.cc.d.c.a(this, 1, mThemeChangeL);

        getTheme().applyStyle(R.style.TransNoTitle, true);
    	
    	mContext = this;
    	mIntent = getIntent();

        // With no intent, no dialog is shown and mDialogId stays 0.
        mDialogId = 0;
        if (mIntent != null) {
            mDialogId = mIntent.getIntExtra("DIALOG_TYPE", 0);
            showDialog(mIntent.getIntExtra("DIALOG_TYPE", 0));
            Logger.verbose("OmaCpDialogActivity", "type:" + mIntent.getIntExtra("DIALOG_TYPE", 0));
        }
    }
	
    @Override
    protected void onNewIntent(Intent intent) 
    {
        // setIntent runs even for ignored intents, so getIntent returns the newest one. mIntent
        // keeps the last intent that had an action.
        setIntent(intent);
        if (intent == null  || intent.getAction() == null) {
		// intents without an action are ignored
        } else {
            mIntent = intent;
	        mDialogId = mIntent.getIntExtra("DIALOG_TYPE", 0);
	        showDialog(mDialogId);
	        Logger.verbose("OmaCpDialogActivity", "onNewIntent, type:" + mIntent.getIntExtra("DIALOG_TYPE", 0));	
        }
        super.onNewIntent(intent);
    }

    @Override
    protected void onResume() {
        if(debug) Log.d("OmaCpDialogActivity", "[onResume]htcFontScale:" + htcFontScale);
        // When this call returns true for the stored scale, RecreateRunnable is posted on the next
        // animation frame.
        if(com.htc.d.a.a.a(this, htcFontScale)) {
            getWindow().getDecorView().postOnAnimation(new RecreateRunnable(this));
        }
        
        // Created once, on the first resume, and reused afterwards.
        if (mFeature == null) {
            mFeature = new OmaCpFeature(mContext);
        }
        super.onResume();
        
        if(mHasThemeChange) {
            getWindow().getDecorView().postOnAnimation(new NotifyThemeChangeRunnable(this));
            // Cleared once the runnable is posted, so each time the flag is set yields one post.
            mHasThemeChange = false;
        }
    }
	
    @Override
    protected void onPause()
    {
        Logger.debug("OmaCpDialogActivity", "[onPause]mDialogId:" + mDialogId);
        try{
        	// Removing every id drops the managed dialogs, so the next showDialog rebuilds them
        	// through onCreateDialog with the current mIntent.
        	removeDialog(1);
        	removeDialog(2);
        	removeDialog(3);
        	removeDialog(4);
            removeDialog(5);
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        com.htc.lib1.cc.d.c.a(0, mThemeChangeL);
        com.htc.lib1.cc.d.c.a(1, mThemeChangeL);
    }

	@SuppressLint("InflateParams")
	@Override
	protected Dialog onCreateDialog(int id) {
        Dialog mDialog = null;
		switch (id) {
		case 2:
        {
            LayoutInflater factory = LayoutInflater.from(this);
            final View entryView = factory.inflate(R.layout.specific_alert_dialog_userpin, null);
            pinEdit = (HtcEditText)entryView.findViewById(R.id.userpin_edit);
            pinEdit.requestFocus();
            // Allows no sign but does allow a decimal point.
            DigitsKeyListener keyListener = new DigitsKeyListener(false, true);
            pinEdit.setKeyListener(keyListener);
            final am dialog = new an(this).a(
    				android.R.string.ok, new SaveClickListener(this)).b(
    				android.R.string.no, new ExitClickListener(this)).a();
	        // DIALOG_MSG holds a string resource id, with netwpin_confirm_both as the default.
	        dialog.a(getString(mIntent.getIntExtra("DIALOG_MSG", R.string.netwpin_confirm_both))); 
	        dialog.setTitle(getString(R.string.ap_title));
	        dialog.a(entryView);
	        // Taps outside are ignored, but back still cancels, and onCancel then finishes the
	        // activity.
	        dialog.setCanceledOnTouchOutside(false);
	        dialog.setCancelable(true);
	        dialog.setOnCancelListener(this);
    		mDialog = dialog;
			break;
		}
		case 1:
        {
            com.htc.lib1.cc.app.ProgressDialog dialog = new com.htc.lib1.cc.app.ProgressDialog(this);
	        dialog.setTitle(getString(R.string.ap_title));
	        dialog.setMessage(getString(R.string.processing_content));
	        dialog.setIndeterminate(true);
	        dialog.setCancelable(true);
	        dialog.setOnCancelListener(this);
    		mDialog = dialog;
			break;
		}
		case 3:
        {
            try {
                // Removes the progress dialog, id 1, before the result is shown. A failure here is
                // only printed, so the result dialog is still built.
                removeDialog(1);
                mDialogId = 3;
                // closes the success dialog after two seconds
                mHandler.sendEmptyMessageDelayed(1, 2000L);
            } catch (Exception e) {
                e.printStackTrace();
            }

	        final am dialog = new an(this).a();
            dialog.a(getString(R.string.success_content));
	        dialog.setTitle(getString(R.string.ap_title));
	        dialog.setCancelable(true);
	        // Dismissing finishes the activity through onDismiss.
	        dialog.setOnDismissListener(this);
    		mDialog = dialog;
			break;
		}
		case 4:
		{
			try {
                removeDialog(1);
                mDialogId = 4;
		    } catch (Exception e) {
	            e.printStackTrace();
	        }
			
		    final am dialog = new an(this).a();						
	        dialog.a(getString(R.string.fail_content));
	        dialog.setTitle(getString(R.string.ap_title));
	        dialog.setCancelable(true);
	        dialog.setOnDismissListener(this);
    		mDialog = dialog;	    	
			break;
		}
	    case 5:
	    {
            final am dialog = new an(this).a(
                android.R.string.ok, new DialogClickListener(this)).b(
                android.R.string.no, new CloseClickListener(this)).a();
	        // Falls back to the same default message as type 2 when DIALOG_MSG is absent.
	        final int cause = mIntent.getIntExtra("DIALOG_MSG",R.string.netwpin_confirm_both);			
	        dialog.setTitle(getString(R.string.ap_title));
	        dialog.a(getString(cause));
	        dialog.setCanceledOnTouchOutside(false);
	        dialog.setCancelable(true);
	        dialog.setOnCancelListener(this);
    		mDialog = dialog;	    	
	    }
        }
		return mDialog;
    }
        
    /**
     * Assigned at construction, before onCreate, so onCreateDialog can post the delayed message 1
     * to it.
     */
    private Handler mHandler = new DialogHandler(this);
    
    /**
     * Simple onClick listener to handle the buttons in the confirmation dialog.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Finishes whichever button index was pressed.
        Logger.debug("OmaCpDialogActivity", "try to terminate - onClick " + which + " dialog:"+ dialog);
        finish();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        Logger.debug("OmaCpDialogActivity", "try to terminate - onCancel.dialog:"+ dialog);
        finish();
    }
  
    @Override
    public void onDismiss(DialogInterface dialog) {
        Logger.debug("OmaCpDialogActivity", "try to terminate - onDismiss.dialog:"+ dialog);
        finish();
    }
    
    final void cancelNotification() {
        // The notification id is the resource id of stat_notify_info. mContext is set only in
        // onCreate, so this must be called after it.
        NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(R.drawable.stat_notify_info);
    }
}
