/*
 * Holds one data usage record in public fields; isSystemUi compares packageName exactly with the
 * system UI package.
 */
package com.htc.mobiledata.services;

import android.text.TextUtils;

import java.util.Date;

public class DataUsageEntry {
    public Date date;
    public Long seqNo;
    public Long time;
    public Long pid;
    public String packageName;
    public Long uid;
    public String user;
    public String permission;
    public boolean systemFlag;

    public boolean isSystemUi() {
        return TextUtils.equals(this.packageName, "com.android.systemui");
    }
}
