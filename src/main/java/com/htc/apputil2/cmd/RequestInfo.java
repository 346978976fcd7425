package com.htc.apputil2.cmd;

import com.htc.apputil2.RequestTarget;

/**
 * The class contains the detail result of a request, along with its error, 
 * timing and log.
 */
public class RequestInfo {
	public volatile long elapsedMs;
	public volatile Object result;
	public volatile Throwable error;
	public volatile boolean forceWarning;
	public volatile boolean enabled;
	public volatile StringBuilder logBuffer;
	
	public RequestInfo(boolean enableLogging) {
		// Logging is on when requested or when strict mode is set, even if debugging is off.
		enabled = enableLogging || RequestTarget.isStrict();
		logBuffer = new StringBuilder();
	}
	
	public void writeLog(String tagname, String prefix) {
		ServiceBase.logRequest(tagname, prefix, this);
	}
}
