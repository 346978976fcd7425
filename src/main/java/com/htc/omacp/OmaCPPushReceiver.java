/*
 * Logs this app's version name, then forwards the pushed intent to a DecodeHandler on a newly
 * started HandlerThread. The arguments are the same ones the boot receiver passes.
 */
package com.htc.omacp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.HandlerThread;
import android.util.Log;

import com.htc.omacp.customization.CustomizationParser;

public class OmaCPPushReceiver extends BroadcastReceiver {

    private String                tag               = "OmaCPPushReceiver";
    private CustomizationParser config = null;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        logVersion(context);

        HandlerThread handlerThread = new HandlerThread("OmaCPPushReceiver"); // create a new thread
        // A new thread is started for each broadcast received.
        handlerThread.start();
        new DecodeHandler(handlerThread,context,-1,intent,null,null,null);
    }

	/**
	 * Looks up this package through PackageManager. A missing or empty versionName is logged as
	 * "version: test", and a null context logs an error and returns before any lookup.
	 */
	private void logVersion(Context context) 
	{
		String versionStr = null;
		if (context == null) {
			Log.e(tag,"context==null");
			return;
		}
		PackageManager pm = null;
		try {
			pm = context.getPackageManager();
		} catch (Exception e)
		{
			Log.e(tag,"exception:"+e.toString());
		}
		try
		{
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			if (pi != null) {
				versionStr = pi.versionName;
			}
		} catch (Exception e)
		{
			Log.e(tag,"exception:"+e.toString());
		}
		if (versionStr != null && versionStr.length() > 0) {
			Log.d(tag, "version: " + versionStr);
		} else {
			Log.d(tag, "version: test");
		}		
	}
}
