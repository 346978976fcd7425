package com.htc.mobiledata.receivers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.htc.apputil.IntentServiceRouter;

import lombok.SneakyThrows;

public class MobileDataReceiver extends IntentServiceRouter
{
	@Override
	public String getLogTag()
	{
		return "MdRx";
	}

	/**
	 * Every broadcast becomes a REQUEST to MobileDataService with event 2. The original action
	 * goes in "brief" and the whole intent in "detail".
	 */
	@Override
	@SneakyThrows
	public Class resolveService(Intent intent, Context context, StringBuilder action, Bundle extras)
	{
		action.append("com.htc.mobiledata.intent.REQUEST");
		extras.putInt("event", 2);
		extras.putString("brief", intent.getAction());
		extras.putParcelable("detail", intent);

		return Class.forName("com.htc.mobiledata.MobileDataService");
	}
}
