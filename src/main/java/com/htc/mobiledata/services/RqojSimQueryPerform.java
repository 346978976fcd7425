package com.htc.mobiledata.services;

import android.text.TextUtils;

import com.htc.apputil.ServiceRequest;

import java.util.LinkedList;

/**
 * Request whose result is read as an Object array holding two LinkedLists, with static helpers
 * that append shortened strings and flags to a StringBuilder. getFirstList and getSecondList pick
 * elements 0 and 1; the append helpers write fixed-size pieces of a value.
 */
public class RqojSimQueryPerform extends ServiceRequest._ServiceComponent.Request {
	// helpers

	static void appendFlag(StringBuilder s, Boolean b) {
		// Writes '1' for true, '0' for false and '-' for null.
		if (b != null) {
			s.append(b ? '1' : '0');
		} else {
			s.append('-');
		}
	}

	static void appendPrefix(StringBuilder s, String v, String pre) {
		if (v != null) {
			// Only the first seven characters are used. If pre is empty or not a prefix of v, plen
			// equals len. For example, with v "1234567890" and pre "123", the output is
			// "123.4567"; with pre "9", it is "1234567." with nothing after the dot.
			int len = Math.min(7, v.length());
			int plen = (TextUtils.isEmpty(pre) || !v.startsWith(pre)) ? len : Math.min(pre.length(), len);
			if (plen > 0) {
				s.append(v.substring(0, plen));
				s.append('.');
			}
			if (len > plen) {
				s.append(v.substring(plen, len));
			}
		} else {
			// The Object cast appends the text "null".
			s.append((Object) null);
		}
	}

	static void appendSuffix(StringBuilder s, String v) {
		if (v != null) {
			// Keeps the last three characters, so "12345" gives "345" and shorter strings stay
			// whole.
			s.append(v.substring(Math.max(0, v.length() - 3)));
		} else {
			s.append((Object) null);
		}
	}

	static void appendHead(StringBuilder s, String v) {
		if (v != null) {
			// Keeps at most the first four characters, so "abcdef" gives "abcd".
			s.append(v.substring(0, Math.min(4, v.length())));
		} else {
			s.append((Object) null);
		}
	}

	// the result
	static public LinkedList getFirstList(ServiceRequest._ServiceComponent.Request request) {
		LinkedList ll = null;
		try {
			// Expects an Object array result with the list at index 0. A null request returns
			// null, and a failed cast or a null result is caught and also returns null.
			ll = request != null ? (LinkedList) ((Object[]) request.getResult())[0] : null;
		} catch (Throwable ignored) {
		}
		return ll;
	}

	static public LinkedList getSecondList(ServiceRequest._ServiceComponent.Request request) {
		LinkedList ll = null;
		try {
			// Same as getFirstList but reads index 1, so a one-element array also gives null.
			ll = request != null ? (LinkedList) ((Object[]) request.getResult())[1] : null;
		} catch (Throwable ignored) {
		}
		return ll;
	}

	public boolean success;

	public ServiceRequest._ServiceComponent.Request request;

    public RqojSimQueryPerform(String tag) {
        super(tag);
    }
    
}
