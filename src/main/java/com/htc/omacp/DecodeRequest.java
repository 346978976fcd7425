package com.htc.omacp;

import android.os.Message;

/**
 * One decode job; data holds a private copy of the caller's slice.
 */
class DecodeRequest {
	final WbxmlDecoder decoder;
	byte[] data;
	DecodeType type;
	WbxmlCallback callback;
	Message response;
	String publicId;

	DecodeRequest(WbxmlDecoder decoder) {
		this.decoder = decoder;
	}
}
