/*
 * Runnable that ThemedCompatActivity posts to its decor view; when run, it calls recreate() on the
 * activity it holds.
 */
package com.htc.telecomm.ui;

class ThemedCompatRecreateTask implements Runnable {

	final ThemedCompatActivity activity;

	ThemedCompatRecreateTask(ThemedCompatActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() { activity.recreate(); }

}
