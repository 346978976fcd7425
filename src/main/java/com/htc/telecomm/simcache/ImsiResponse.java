package com.htc.telecomm.simcache;

import android.os.Bundle;

import com.htc.apputil2.ApiCall;

/**
 * timestamp is when the fetch began; timeMs carries the token of the query.
 */
class ImsiResponse extends ApiCall
{
	volatile Bundle bundle;
	volatile long timeMs;
	
	ImsiResponse(String n)
	{
		super(n);
	}
} // End of class
