package com.htc.omacp.util;

import com.android.internal.telephony.PhoneConstants;
import com.android.internal.telephony.WspTypeDecoder;

/**
 * The platform's WSP type decoder, with the APN types that the APN install compares against.
 */
public class WspDecoder extends WspTypeDecoder {
	public WspDecoder(byte[] pdu) {
		super(pdu);
	}

	public static String getForMms() {
		return PhoneConstants.APN_TYPE_MMS;
	}

	public static String getForAll() {
		return PhoneConstants.APN_TYPE_ALL;
	}
}
