/*
 * StatusCmd variant that stays inert: key and text are null and nothing matches.
 */
package com.htc.apputil2.cmd;

/**
 * @hide
 */
public class BlankRequest extends StatusCmd {

	@Override
	public Enum getKey() {
		return null;
	}

	public String getText() {
		return null;
	}

	public boolean matches(CallRequest request) {
		return false;
	}

}
