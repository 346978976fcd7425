/*
 * Status node holding two strings, both replaced from the attached node in onAttached. Unlike
 * ColonPairStatus, it keeps the base toString.
 */
package com.htc.telecomm.status;

import com.htc.apputil2.cmd.ConnectionNode;

public class PairStatus extends ConnectionNode {
	public volatile String first;
	public volatile String second;

	public PairStatus(String kind) {
		super(kind);
	}

	@Override
	public void onAttached(ConnectionNode newSelf) {
		this.first = ((PairStatus) newSelf).first;
		this.second = ((PairStatus) newSelf).second;
	}
}
