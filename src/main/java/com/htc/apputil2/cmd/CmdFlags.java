/*
 * Copies three optional integers (flags, activity id, sequence number) between an Android Bundle
 * and fields. writeTo stores only the values that are set, and readFrom sets a field to null when
 * its key is absent. toString prints the two ids in hex, e.g. activityId 255 and seqNo 16 give
 * "ff:10", and no ids give ":".
 */
package com.htc.apputil2.cmd;

import android.os.Bundle;

class CmdFlags {
	private Integer flags;
	Integer activityId;
	private Integer seqNo;
	
	final void writeTo(Bundle extras) {
		putIfSet(extras, "setFlags", this.flags);
		putIfSet(extras, "ACTIVITY_ID", this.activityId);
		putIfSet(extras, "ACTIVITY_SEQNO", this.seqNo);
	}
	private void putIfSet(Bundle extras, String key, Integer value) {
		if (extras != null && key != null && value != null) {
			extras.putInt(key, value);
		}
	}
	
	final void readFrom(Bundle extras) {
		this.flags = getIfPresent(extras, "setFlags");
		this.activityId = getIfPresent(extras, "ACTIVITY_ID");
		this.seqNo = getIfPresent(extras, "ACTIVITY_SEQNO");
	}
	private Integer getIfPresent(Bundle extras, String key) {
		Integer value = null;
		// The containsKey check is needed because getInt returns 0 for a missing key, so without
		// it an absent key could not be told apart from a stored 0.
		if (extras != null && extras.containsKey(key)) {
			value = extras.getInt(key);
		}
		return value;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		//activity
		if (this.activityId != null) {
			sb.append(Integer.toHexString(this.activityId));
		}
		sb.append(':');
		if (this.seqNo != null) {
			sb.append(Integer.toHexString(this.seqNo));
		}
		return sb.toString();
	}
}
