/*
 * Status node describing which address kind is in use, either the POA address or a traditional
 * one.
 */
package com.htc.telecomm.status;

import android.text.TextUtils;

import com.htc.apputil2.cmd.ConnectionNode;

public class PoaStatus extends ConnectionNode {
	public volatile Boolean enabled;
	public volatile boolean poaSupported;
	public volatile String poaAddress;
	public volatile String traditionalAddress;

	public PoaStatus(String kind) {
		super(kind);
	}

	@Override
	public void onAttached(ConnectionNode newSelf) {
		this.enabled = ((PoaStatus) newSelf).enabled;
		this.poaSupported = ((PoaStatus) newSelf).poaSupported;
		this.poaAddress = ((PoaStatus) newSelf).poaAddress;
		this.traditionalAddress = ((PoaStatus) newSelf).traditionalAddress;
	}

	/**
	 * enabled true gives poa when POA is supported and its address is non-empty, otherwise
	 * traditional when that address is non-empty, otherwise unknown. enabled false gives none, and
	 * null gives unknown. inParentheses appends the base text, as in poa (base). With isValid()
	 * null, the result is the base text alone, or null if inParentheses is false.
	 */
	public String describe(boolean inParentheses) {
		String result = null;
		if (isValid() != null) {
			StringBuilder sb = new StringBuilder();
			if (enabled != null) {
				if (enabled) {
					if (poaSupported && !TextUtils.isEmpty(poaAddress)) {
						sb.append("poa");
					} else if (!TextUtils.isEmpty(traditionalAddress)) {
						sb.append("traditional");
					} else {
						sb.append("unknown");
					}
				} else {
					sb.append("none");
				}
			} else {
				sb.append("unknown");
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
