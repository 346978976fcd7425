/*
 * Status node holding two strings that toString joins with colons after the base text.
 */
package com.htc.telecomm.status;

import com.htc.apputil2.cmd.ConnectionNode;

public class ColonPairStatus extends ConnectionNode {
	public volatile String first, second;

	public ColonPairStatus(String kind) {
		super(kind);
	}

	@Override
	public void onAttached(ConnectionNode newSelf) {
		this.first = ((ColonPairStatus) newSelf).first;
		this.second = ((ColonPairStatus) newSelf).second;
	}

	@Override
	public String toString() {
		// For example, first a and second b give base:a:b; a null first gives base::b; a null
		// second gives base:a; both null give base:.
		StringBuilder buffer = new StringBuilder();
		buffer.append(super.toString());
		buffer.append(':');
		if (first != null) {
			buffer.append(first);
		}
		if (second != null) {
			buffer.append(':');
			buffer.append(second);
		}
		return buffer.toString();
	}
}
