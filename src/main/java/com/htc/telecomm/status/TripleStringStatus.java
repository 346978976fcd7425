/*
 * Status node holding mcc, mnc and plmn strings, with wildcard matching and a slash-joined
 * description.
 */
package com.htc.telecomm.status;

import android.text.TextUtils;

import com.htc.apputil2.cmd.ConnectionNode;

public class TripleStringStatus extends ConnectionNode {
	public volatile String mcc;
	public volatile String mnc;
	public volatile String plmn;

	public TripleStringStatus(String kind) {
		super(kind);
	}

	@Override
	public void onAttached(ConnectionNode newSelf) {
		this.mcc = ((TripleStringStatus) newSelf).mcc;
		this.mnc = ((TripleStringStatus) newSelf).mnc;
		this.plmn = ((TripleStringStatus) newSelf).plmn;
	}

	/**
	 * A null argument matches anything. Each non-null argument must equal the stored value, so a
	 * stored null fails against it. matches("a", null, null) checks only mcc.
	 */
	public boolean matches(String mcc, String mnc, String plmn) {
		boolean flag = true;
		if (mcc != null) {
			flag = TextUtils.equals(mcc, this.mcc);
		}
		if (flag && mnc != null) {
			flag = TextUtils.equals(mnc, this.mnc);
		}
		if (flag && plmn != null) {
			flag = TextUtils.equals(plmn, this.plmn);
		}
		return flag;
	}

	/**
	 * mnc and plmn appear only when mnc is set, giving a/b/c, a/b/ with plmn null, and a/ with mnc
	 * null. A null mcc still leaves the leading slash.
	 */
	public String describe(boolean inParentheses) {
		String result = null;
		if (isValid() != null) {
			StringBuilder sb = new StringBuilder();
			if (mcc != null) {
				sb.append(mcc);
			}
			sb.append('/');
			if (mnc != null) {
				sb.append(mnc);
				sb.append('/');
				if (plmn != null) {
					sb.append(plmn);
				}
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
