/*
 * Forwards intents using "MdRxMum" as its forward action name.
 */
package com.htc.mobiledata.receivers;

import com.htc.apputil.MultiUserForwardReceiver;

public class ReceiveIntentForMultiUserMode extends MultiUserForwardReceiver
{
	@Override
	public String getForwardAction() 
	{
		return "MdRxMum";
	}
}
