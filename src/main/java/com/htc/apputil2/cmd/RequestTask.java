/*
 * Queued unit that runs one ApiCall for its owning ServiceBase. The service sets service, request
 * and info before offering the task. run passes the request through the monitor step and
 * postProcess, records a failure in the RequestInfo, notifies the owner and writes the request
 * log.
 */
package com.htc.apputil2.cmd;

import android.util.Log;

import com.htc.apputil2.ApiCall;
import com.htc.apputil2.QueueNode;

import java.util.concurrent.atomic.AtomicReference;

/*
 * Stores request information that is eligible for delayed execution to 
 * a queued task.
 */
class RequestTask extends QueueNode implements Runnable {
	AtomicReference service = new AtomicReference();
	AtomicReference request = new AtomicReference();
	AtomicReference info = new AtomicReference();
	
	/**
	 * Copies the three references into other, or into a new task when other is null, then defers
	 * to the base class.
	 */
	@Override
	public QueueNode orSelf(QueueNode other) {
		RequestTask traveller = (RequestTask)other;
		if (traveller == null) {
			traveller = new RequestTask();
		}
		traveller.service.set(this.service.get());
		traveller.request.set(this.request.get());
		traveller.info.set(this.info.get());
		
		return super.orSelf(traveller);
	}
	
	@Override
	public void run() {
		
		ServiceBase base = (ServiceBase)service.get();

		ApiCall request0 = null;
		Throwable exception = null;
		try {
		// applyMonitor may replace the request with what a matching ConnectionNode returns; if
		// that is null, postProcess is skipped.
		request0 = base.applyMonitor((ApiCall)request.get(), (RequestInfo)info.get());
		}
		catch (Throwable e) {
			exception = e;
		}
		if (request0 != null) {
			try {
			base.postProcess(request0, (RequestInfo)info.get());
			}
			catch (Throwable e) {
				exception = e;
			}
		}
		
		if (exception != null) {
			// An error already in info is kept; a later one is only logged.
			if (((RequestInfo)info.get()).error == null) {
				((RequestInfo)info.get()).error = exception;
			}
			else {
				String tag = String.valueOf(request.get());
				String name = ((ApiCall)request.get()).getName();
				Log.e(base.describe(), "Exception when handling " + tag + ":" + name, exception);
			}
		}
		base.notifyOwner();
		
		((RequestInfo)info.get()).writeLog(base.describe(), base.describeTo((StringBuilder)null, (ApiCall)request.get()));
	}
	
	
	@Override
	public String toString() {
		return "["+((ServiceBase)service.get()).describe()+"-Thrd]" + " run " + request.get() + ":" + ((ApiCall)request.get()).getName();
	}
}
