package com.htc.telecomm.simcache;

import android.util.Log;

import com.htc.apputil2.VersionTracker;
import com.htc.apputil2.cmd.RequestInfo;
import com.htc.apputil2.ApiCall;

class QueryTask extends VersionTracker
{
	/** IMSI values in the order slot1 gsm, slot1 cdma, slot2 gsm, slot2 cdma */
	String[] imsis;

	/**
	 * Starts a fetch: stamps queryToken with getElapsed(), queues an ImsiFetchTask, and returns the token
	 * in info.result so the timeout gets armed. args must be manager, request, info, in that
	 * order.
	 */
	@Override
	public void onLoad(long stamp, Object... args)
	{
		SimCacheManager mgr = (SimCacheManager)args[0];
		ApiCall req = (ApiCall)args[1];
		RequestInfo info = (RequestInfo)args[2];
		
		mgr.queryToken.set(mgr.getElapsed());
		ImsiFetchTask t = new ImsiFetchTask();
		t.manager = mgr;
		t.request = req;
		t.timestamp = mgr.queryToken.get();
		Throwable e;
		// On failure no response arrives, and only the timeout ends the wait.
		if (null != (e = mgr.queryWorker.offerItem(t)))
			Log.w(mgr.describe(), "fail to query (wait for timeout)", e);
		info.result = mgr.queryToken.get();
	}

} // End of class
