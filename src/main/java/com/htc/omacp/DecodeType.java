package com.htc.omacp;

/**
 * The only two values the decoder constructor accepts.
 */
public enum DecodeType {
	HEAD,
	BODY
};
