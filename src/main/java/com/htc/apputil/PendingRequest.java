package com.htc.apputil;

import android.os.Handler;
import android.os.Message;

import com.htc.mobiledata.services.MdServiceComponent;

/**
 * The class object to define the mapping entry of Request ID and
 * underlying source {@code Handler} to send passing in message.
 */
/*package*/ class PendingRequest {
	Integer requestId;
	ServiceRequest._ServiceComponent component;
	MdServiceComponent service;
	Handler handler;
	long startTime;
	
	/**
	 * Send an asynchronous message (what = 3) carrying the
	 * classReference to the handler, if any.
	 * 
	 * @param classReference
	 * 		The class object to pass as the message object.
	 * @return
	 * 		The error thrown while sending, or {@code NULL} if none.
	 */
	final Throwable send(Class classReference) {
		Throwable rtn = null;
		// With no handler nothing is sent, and null is returned just as on success.
		if (null!=handler) {
			try {
				// On a MessageHandler, what 3 asks the service to stop if no command messages are
				// queued.
				Message.obtain(handler, 3, classReference).sendToTarget();
			} catch (Throwable ex) {
				rtn = ex;
			}
		}
		return rtn;
	}

}
