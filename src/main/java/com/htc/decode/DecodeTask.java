/*
 * Holds one decode request: the owning decoder, the input, its list of decoder classes and the
 * index being tried, plus per-attempt failure state. It calls back into the owning decoder to
 * report final failure and to build debug log text.
 */
package com.htc.decode;

import android.util.Log;

import java.util.LinkedList;

class DecodeTask {
	long id;
	boolean debug;
	boolean failed;
	int index;
	Object input;
	LinkedList<Class<? extends Decoder>> classes;
	LinkedList<?> pending;
	Decoder decoder;
	Decoder currentDecoder;
	Throwable error;

	/**
	 * Clears only per-attempt state; id, input, classes, index and owner survive, so a retry
	 * continues with the next class.
	 */
	final void reset() {
		currentDecoder = null;
		failed = false;
		pending = null;	
		error = null;
	}
	
	/**
	 * Passes the first non-null error; if onDecodeFailed throws, that exception is logged when
	 * debug text exists and then reported through reportError.
	 */
	final void finish(LinkedList<?> pending, Throwable error, Throwable error2,
			String logTag, String logMessage) {
		try {
			decoder.onDecodeFailed(id, pending, (error !=null) ? error : error2);
		} catch (Throwable ex) {
			if (logMessage != null) {
				flushLog();
				Log.d(logTag, logMessage, ex);
			}
			reportError(ex);
		}
	}
	
	void reportError(Throwable throwable) {
		if (decoder != null && throwable != null) {
			try {
				decoder.reportFailure(null, throwable);
			} catch (Throwable t) {}
		}
	}
	
	/**
	 * Falls back from getTag to the class's simple name, then to an empty string, so it never
	 * returns null.
	 */
	private String decoderName(Decoder decoder) {
		String result = null;
		try {
			result = decoder.getTag();
		} catch (Throwable tr) {}
		if (result == null) {
			try {
				result = decoder.getClass().getSimpleName();
			} catch (Throwable tr1) {}
		}
		return (result != null) ? result : "";
	}

	final String logFailure(Throwable err0, Throwable err1, String logTag) {
		String logMessage = null;
		
		if (debug) {
			StringBuilder sb = new StringBuilder();
			sb.append(toString());
			if (err0 != null || err1 != null) {
				sb.append(" fail");
			}
			logMessage = sb.toString();
		}
		return logMessage;
	}
	
	/**
	 * Example: owner tag Main, classes A and B, index 1, no current decoder gives Main decode
	 * A/"B", followed by any describe text.
	 */
	@Override
	public String toString() {
		String describe = null;
		StringBuilder sb = new StringBuilder();
		sb.append(decoderName(decoder));
		sb.append(" decode ");
		if (currentDecoder != null) {
			sb.append(decoderName(currentDecoder));
		} else if (classes != null) {
			for (int i = 0; i < classes.size(); i++) {
				if (i != 0) {
					sb.append('/');
				}
				if (i == index) {
					sb.append('"');
				}
				Class<? extends Decoder> clazz;
				if ((clazz = classes.get(i)) != null) {
					sb.append(clazz.getSimpleName());
				}
				if (i == index) {
					sb.append('"');
				}
			}
		}
		try {
			if (failed) {
				describe = decoder.describeFailure(input, pending, error);
			} else {
				describe = decoder.describe(input);
			}
		} catch (Throwable tr) {}
		if (describe != null) {
			sb.append(' ');
			sb.append(describe);
		}
		return sb.toString();		
	}
	
	final void flushLog() {
	}
}
