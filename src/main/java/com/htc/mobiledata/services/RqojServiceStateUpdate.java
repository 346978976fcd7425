package com.htc.mobiledata.services;

import com.htc.apputil.ServiceRequest;

public class RqojServiceStateUpdate extends ServiceRequest._ServiceComponent.Request {
	public RqojServiceStateUpdate(String tag) {
		super(tag);
	}

	/**
	 * Both states start null until the sender fills them.
	 */
	public SlotState oldState;
	public SlotState newState;


	// helpers

	static void appendHexLong(StringBuilder s, Long n) {
		if (s==null)
			return;

		if (n!=null) {
			long v=n;
			// A sign comes first, then the hex of the magnitude: -16 prints as -10.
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
	 * H when roaming is false, else D, I, or R for a null domestic.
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

}
