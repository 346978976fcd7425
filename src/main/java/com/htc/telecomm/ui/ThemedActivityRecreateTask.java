/*
 * Runnable that ThemedActivity posts to the decor view; when run, it calls recreate() on the
 * activity it holds.
 */
package com.htc.telecomm.ui;

class ThemedActivityRecreateTask implements Runnable {

	final ThemedActivity activity;

	ThemedActivityRecreateTask(ThemedActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() { activity.recreate(); }

}
