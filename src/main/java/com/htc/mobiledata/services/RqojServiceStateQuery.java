/*
 * Query request holding another request and a primitive timestamp, plus static StringBuilder
 * formatting helpers.
 */
package com.htc.mobiledata.services;

import com.htc.apputil.ServiceRequest;

public class RqojServiceStateQuery extends ServiceRequest._ServiceComponent.Request {
	public RqojServiceStateQuery(String tag) {
		super(tag);
	}

	// helpers

	static void appendHexLong(StringBuilder s, Long n) {
		// A null builder returns early. A null n appends '-'; a negative n appends '-' then the
		// hex magnitude, so -16 gives "-10".
		if (s==null)
			return;

		if (n!=null) {
			long v=n;
			if (v<0) {
				s.append('-');
				v=-v;
			}
			s.append(Long.toHexString(v));
		} else {
			s.append('-');
		}
	}

	/**
	 * When roaming, a null domestic gives 'R', true gives 'D' and false gives 'I'; without roaming
	 * the result is always 'H'.
	 */
	static char flagChar(boolean roaming, Boolean domestic) {
		if (roaming)
			if (domestic!=null)
				return (domestic?'D':'I');
			else
				return 'R';
		else
			return 'H';
	}

	/**
	 * Writes nothing for null; otherwise '+' followed by the decimal value, e.g. 7 gives "+7".
	 */
	static void appendSigned(StringBuilder s, Integer n) {
		if (s==null)
			return;

		if (n!=null) {
			s.append('+');
			s.append(n);
		}
	}


	public ServiceRequest._ServiceComponent.Request request;
	/**
	 * Primitive, so it reads 0 until assigned.
	 */
	public long timestamp;

}
