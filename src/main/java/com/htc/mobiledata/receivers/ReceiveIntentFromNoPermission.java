/*
 * Same routing as MobileDataReceiver, logged under its own tag.
 */
package com.htc.mobiledata.receivers;

public class ReceiveIntentFromNoPermission extends MobileDataReceiver
{
	@Override
	public String getLogTag()
	{
		return "MdRxIntent";
	}
}
