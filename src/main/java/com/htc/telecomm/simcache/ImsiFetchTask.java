package com.htc.telecomm.simcache;

import android.os.Bundle;
import android.util.Log;

import com.htc.apputil2.ApiCall;
import com.htc.apputil2.ReflectionUtil;
import com.htc.apputil2.RequestTarget;
import com.htc.apputil2.QueueNode;
import com.htc.apputil2.cmd.ServiceBase;
import com.htc.telecomm.SimSubscriptionUtils;
import com.htc.telecomm.fake.FakeSimImsi;
import com.htc.telecomm.pco2.TelecommClient;

/**
Worker task that queries the IMSI values and posts them back as an ImsiResponse.
**/
class ImsiFetchTask extends QueueNode implements Runnable
{
	volatile ServiceBase manager;
	volatile ApiCall request;
	volatile long timestamp;

	@Override
	public QueueNode orSelf(QueueNode peer)
	{
		// Copies all three fields so the peer runs the same fetch.
		ImsiFetchTask ift = (ImsiFetchTask)peer;
		if (null == ift)
			ift = new ImsiFetchTask();
		ift.manager = manager;
		ift.request = request;
		ift.timestamp = timestamp;
		return super.orSelf(ift);
	}

	@Override
	public void run()
	{
		Bundle result = new Bundle();
		// Taken before the fetch, so the response is stamped with the moment the data was
		// requested.
		long dt = manager.getElapsed(); 
		// null: not handled, query the IMSI values; false: no result; true: result filled
		Boolean flag1 = FakeSimImsi.getImsiStatus((TelecommClient)manager.getOwner(), result);
		Throwable e = null;
		// The reflective call runs only when FakeSimImsi did not handle the request.
		if (flag1 == null)
		{
			try
			{
				result = SimSubscriptionUtils.invokeCallLogBundle(true, true, "getAllIMSI", null);
			}
			catch (Throwable tr)
			{
				// Unwrapped so the logged error is the underlying cause.
				e = ReflectionUtil.unwrapThrowable(tr);
				result = null;
			}
		}
		else if (!flag1)
		{
			result = null;
		}

		// A failure gives a null bundle, which parseImsis turns into four nulls; any other missing
		// result becomes an empty bundle, which parses to null.
		if (e != null)
		{
			manager.logError(request, "getAllIMSI fail", e);
			result = null;
		}
		else if (result == null)
			result = new Bundle();
		
		ImsiResponse rep = new ImsiResponse(request.getName());
		rep.bundle = result;
		rep.timestamp = dt;
		// The token lets postProcess match this response to its query.
		rep.timeMs = timestamp;
		
		if (null == manager.sendRequest(rep, null) && RequestTarget.isStrict() && result != null)
			Log.d(manager.describe(), manager.describeTo(null, request) + " detail IMSI update");
	}
} // End of class
