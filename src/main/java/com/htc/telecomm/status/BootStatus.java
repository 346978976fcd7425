/*
 * Status node for boot state that renders a short label from its two flags.
 */
package com.htc.telecomm.status;

import com.htc.apputil2.cmd.ConnectionNode;

public class BootStatus extends ConnectionNode {
	public volatile boolean rebootRequired, oobeMode;

	public BootStatus(String kind) {
		super(kind);
	}

	@Override
	public void onAttached(ConnectionNode newSelf) {
		// The copied node must be a BootStatus, or the cast throws.
		this.rebootRequired = ((BootStatus) newSelf).rebootRequired;
		this.oobeMode = ((BootStatus) newSelf).oobeMode;
	}

	@Override
	public String toString() {
		// When isValid() is null the text is BootStatus(x), and when it is false (x) comes before
		// the state. For example, oobeMode with rebootRequired gives BootStatus-oobe(reboot), and
		// neither flag gives BootStatus-ready.
		StringBuilder sb = new StringBuilder();
		sb.append("BootStatus");
		Boolean valid = isValid();
		if (valid != null) {
			if (!valid) {
				sb.append("(x)");
			}
			sb.append('-');
			if (oobeMode) {
				sb.append(rebootRequired ? "oobe(reboot)" : "oobe");
			} else {
				sb.append(rebootRequired ? "quickboot" : "ready");
			}
		} else {
			sb.append("(x)");
		}
		return sb.toString();
	}
}
