package com.htc.telecomm.simcache;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.htc.apputil2.ApiCall;
import com.htc.apputil2.RequestTarget;

/**
 * Bound to the Looper of the thread that constructs it.
 */
class TimeoutHandler extends Handler
{
	final SimCacheManager owner;

	TimeoutHandler(SimCacheManager manager)
	{
		super();
		owner = manager;
	}

	@Override
	public void handleMessage(Message msg)
	{
		switch(msg.what)
		{
			// Sends the QueryTimeout back through the service; postProcess ignores it unless its
			// stamp still equals queryToken.
			case SimCacheManager.MSG_QUERY_TIMEOUT:
				if (null != owner.sendRequest((ApiCall)msg.obj, null) && RequestTarget.isStrict())
					Log.d(owner.describe(), "ignore timeout");
				break;
			default:
				break;
		}
	}

} // End of class
