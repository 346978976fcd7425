/*
 * Unchecked exception used to signal decode failures and aborts; a handler shares one instance.
 */
package com.htc.decode;

public class DecodeException extends IllegalStateException {

	DecodeException() {
		super();
	}
}
