package com.htc.omacp.util;

import android.os.Message;

/**
 * The outcome of a decode, carried back to the requester in the reply message's obj.
 */
public class MessageResult {
	public final Object result;
	public final Throwable error;

	private MessageResult(Object result, Throwable error) {
		this.result = result;
		this.error = error;
	}

	public static MessageResult wrap(Message msg, Object result, Throwable error) {
		MessageResult res = new MessageResult(result, error);
		msg.obj = res;
		return res;
	}
}
