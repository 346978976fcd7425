/*
 * Status node for a change from one string to another, rendered by describe.
 */
package com.htc.telecomm.status;

import com.htc.apputil2.cmd.ConnectionNode;

public class StringPairStatus extends ConnectionNode {
	public volatile String fromValue, toValue;

	public StringPairStatus(String kind) {
		super(kind);
	}

	@Override
	public void onAttached(ConnectionNode newSelf) {
		this.fromValue = ((StringPairStatus) newSelf).fromValue;
		this.toValue = ((StringPairStatus) newSelf).toValue;
	}

	/**
	 * fromValue a and toValue b give a -> b, and a null fromValue drops the arrow, leaving b. With
	 * isValid() null, the result is the base text when inParentheses is set and null otherwise.
	 */
	public String describe(boolean inParentheses) {
		String result = null;
		if (isValid() != null) {
			StringBuilder sb = new StringBuilder();
			if (fromValue != null) {
				sb.append(fromValue);
				sb.append(" -> ");
			}
			if (toValue != null) {
				sb.append(toValue);
			}
			if (inParentheses) {
				sb.append(" (");
				sb.append(super.toString());
				sb.append(')');
			}
			result = sb.toString();
		} else if (inParentheses) {
			result = super.toString();
		}
		return result;
	}
}
