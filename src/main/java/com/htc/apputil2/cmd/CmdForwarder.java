/*
 * Handler on a given looper that keeps a fixed snapshot of a context, flag, activity class,
 * command, extras and error. Each message it handles creates a new instance of the stored class by
 * reflection and hands that snapshot to dispatchToTarget, with null in the fourth argument. The
 * message itself is ignored, so every message repeats the same dispatch. Any failure is swallowed
 * and only logged when logging is enabled.
 */
package com.htc.apputil2.cmd;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.htc.apputil2.ReflectionUtil;
import com.htc.apputil2.TransActivity;

class CmdForwarder extends Handler {
	private volatile Context context;
	private volatile boolean flag;
	private volatile Class activityClass;
	private volatile String command;
	private volatile Bundle extras;
	private volatile Throwable error;
	
	CmdForwarder(Looper looper, Context context, boolean flag, Class activityClass, String command, Bundle extras, Throwable error) {
		super(looper);
		this.context = context; 
		this.flag = flag; 
		this.activityClass = activityClass; 
		this.command = command;
		this.extras = extras; 
		this.error = error;
	}
			
	@Override
	public void handleMessage(Message msg) {
		try {
			CommandActivity instance = (CommandActivity) ReflectionUtil.instantiate(this.activityClass);
			instance.dispatchToTarget(this.context, this.flag, this.command, null, this.extras, this.error);
		} catch (Throwable e) {
			if (TransActivity.isLogEnabled()) {
				Log.w("CmdActivity", "fail to forward command to Activity", e);
			}
		}
	}
}
