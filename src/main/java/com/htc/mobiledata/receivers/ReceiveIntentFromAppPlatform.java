/*
 * Same routing as MobileDataReceiver, logged under its own tag.
 */
package com.htc.mobiledata.receivers;

public class ReceiveIntentFromAppPlatform extends MobileDataReceiver
{
	@Override
	public String getLogTag()
	{
		return "MdRxAppPlatform";
	}
}
