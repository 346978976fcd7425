/*
 * Status node for modem state: timestamp and flag arrays plus single active and ready flags.
 * onAttached takes each reference from the attached node, which must be a ModemStatus.
 */
package com.htc.telecomm.status;

import com.htc.apputil2.cmd.ConnectionNode;

public class ModemStatus extends ConnectionNode {
	public volatile Long[] timeStamps;
	public volatile Boolean[] enabledFlags;
	public volatile Boolean[] pendingFlags;
	public volatile Boolean activeFlag;
	public volatile Boolean[] readyFlags;
	public volatile Boolean readyFlag;

	public ModemStatus(String kind) {
		super(kind);
	}

	@Override
	public void onAttached(ConnectionNode newSelf) {
		this.timeStamps = ((ModemStatus) newSelf).timeStamps;
		this.enabledFlags = ((ModemStatus) newSelf).enabledFlags;
		this.pendingFlags = ((ModemStatus) newSelf).pendingFlags;
		this.activeFlag = ((ModemStatus) newSelf).activeFlag;
		this.readyFlags = ((ModemStatus) newSelf).readyFlags;
		this.readyFlag = ((ModemStatus) newSelf).readyFlag;
	}
}
