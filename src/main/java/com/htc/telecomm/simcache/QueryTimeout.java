package com.htc.telecomm.simcache;

import com.htc.apputil2.ApiCall;

/**
 * Its timestamp holds the token of the fetch it guards.
 */
class QueryTimeout extends ApiCall
{
	QueryTimeout(String n)
	{
		super(n);
	}
} // End of class
