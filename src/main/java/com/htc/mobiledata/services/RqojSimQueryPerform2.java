package com.htc.mobiledata.services;

import android.text.TextUtils;

import com.htc.apputil.DateFormatter;
import com.htc.apputil.ServiceRequest;

import java.util.Date;
import java.util.LinkedList;

/**
 * Request whose static helpers build compact log text and read a LinkedList result.
 * appendBracketed chains appendSigned and appendHexLong, which share appendNullMarker to write '-'
 * for null numbers. appendDate writes either a relative hex age or a formatted date.
 */
public class RqojSimQueryPerform2 extends ServiceRequest._ServiceComponent.Request {
	// helpers

	static void appendPrefix(StringBuilder s, String v, String pre) {
		if (v!=null) {
			int len=Math.min(7, v.length());
			// Unlike the similar helpers elsewhere, the dot appears only between two parts. With v
			// "1234567890" and pre "123", the output is "123.4567"; with no match, it is
			// "1234567". A null v appends nothing.
			int plen=(TextUtils.isEmpty(pre)||!v.startsWith(pre))?len:Math.min(pre.length(), len);
			if (plen>0)
				s.append(v.substring(0, plen));
			if (len>plen) {
				if (plen>0)
					s.append('.');
				s.append(v.substring(plen, len));
			}
		}
	}

	static void appendHead(StringBuilder s, String v) {
		// Appends nothing for null; otherwise at most the first four characters.
		if (v!=null)
			s.append(v.substring(0, Math.min(4, v.length())));
	}

	static void appendSuffix(StringBuilder s, String v) {
		if (v!=null)
			s.append(v.substring(Math.max(0, v.length()-3)));
		else
			s.append((Object)null);
	}

	static void appendBracketed(StringBuilder s, int sdkCode, Integer mId, Long mccMobi) {
		// Writes nothing when both are null. With mId -3, mccMobi 255 and sdkCode 21, the output
		// is "(-3.ff)"; with sdkCode below 0x15, it is "(-3)". A null mId gives "(-.ff)".
		if (mId!=null||mccMobi!=null) {
			s.append('(');
			appendSigned(s, mId);

			if (sdkCode>=0x15) {
				s.append('.');
				appendHexLong(s, mccMobi);
			}

			s.append(')');
		}
	}

	static void appendDate(StringBuilder s, Date d, Long up, long now) {
		if (s==null)
			return;

		// A non-null up takes precedence and d is ignored. With now 1000 and up 900 the age is
		// 100, giving "@x64"; an age of 5 or less, including a negative one, writes nothing.
		if (up!=null) {
			long integ=now-up;
			if (integ>5) {
				s.append("@x");
				s.append(Long.toHexString(integ));
			}
		} else if (d!=null) {
			// Only reached when up is null; d is formatted by DateFormatter after an '@'.
			DateFormatter df=new DateFormatter(null);
			s.append('@');
			s.append(df.formatLog(d));
		}
	}

	static private boolean appendNullMarker(StringBuilder s, Number n) {
		// Returns true only after appending '-' for a null number, so callers stop there; a null
		// builder returns false.
		if (s==null)
			return false;

		if (n==null) {
			s.append('-');
			return true;
		}

		return false;
	}

	static void appendFlag(StringBuilder s, Boolean status) {
		s.append(status!=null?(status?'1':'0'):'-');
	}

	static void appendSigned(StringBuilder s, Integer n) {
		if (s==null)
			return;

		if (appendNullMarker(s, n))
			return;

		// Non-null here, so unboxing is safe; -7 gives "-7" and 42 gives "42".
		int v=n;
		if (v<0) {
			s.append('-');
			v=-v;
		}
		s.append(v);
	}

	private static void appendHexLong(StringBuilder s, Long n) {
		if (s==null)
			return;

		if (appendNullMarker(s, n))
			return;

		// After the null check, the sign goes first and then the hex magnitude, so -255 gives
		// "-ff".
		long v=n;
		if (v<0) {
			s.append('-');
			v=-v;
		}
		s.append(Long.toHexString(v));
	}


	static public LinkedList extractList(ServiceRequest._ServiceComponent.Request request) {
		// Returns null instead of throwing when the request is null or its result is not a
		// LinkedList.
		LinkedList ll = null;
		try {
			ll = (LinkedList) request.getResult();
		} catch (Throwable ignored) {
		}
		return ll;
	}

	// the inputs
	public ServiceRequest._ServiceComponent.Request request;
	/**
	 * Primitive id, 0 until assigned.
	 */
	public long queryId;

    public RqojSimQueryPerform2(String tag) {
        super(tag);
    }
    
}
