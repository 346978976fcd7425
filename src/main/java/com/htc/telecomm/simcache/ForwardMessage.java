package com.htc.telecomm.simcache;

import com.htc.apputil2.ApiCall;

/**
Wraps a QueryTimeout or ImsiResponse so that handleRequest schedules or cancels the query timeout.
**/
class ForwardMessage extends ApiCall
{
	/**
	 * Only the runtime type is checked; a null inner changes nothing.
	 */
	ApiCall inner;

	ForwardMessage(String n)
	{
		super(n);
	}
} // End of class
