/*
 * Status node with nullable enabled and pending flags. onAttached copies both from the attached
 * node, and the cast there throws unless that node is a BooleanStatus.
 */
package com.htc.telecomm.status;

import com.htc.apputil2.cmd.ConnectionNode;

public class BooleanStatus extends ConnectionNode {
	public volatile Boolean enabled;
	public volatile Boolean pending;

	public BooleanStatus(String kind) {
		super(kind);
	}

	@Override
	public void onAttached(ConnectionNode newSelf) {
		this.enabled = ((BooleanStatus) newSelf).enabled;
		this.pending = ((BooleanStatus) newSelf).pending;
	}
}
