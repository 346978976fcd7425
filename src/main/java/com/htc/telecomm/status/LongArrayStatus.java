/*
 * Status node holding a nullable Long array. onAttached takes the attached node's array reference,
 * not a copy.
 */
package com.htc.telecomm.status;

import com.htc.apputil2.cmd.ConnectionNode;

public class LongArrayStatus extends ConnectionNode {
	public volatile Long[] values;

	public LongArrayStatus(String kind) {
		super(kind);
	}

	@Override
	public void onAttached(ConnectionNode newSelf) {
		this.values = ((LongArrayStatus) newSelf).values;
	}
}
