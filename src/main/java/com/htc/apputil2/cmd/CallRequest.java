/*
 * Carries one provider call's state, so permission checks and insert dispatch can read the uri and
 * operation and write back error, result and the notified flag.
 */
package com.htc.apputil2.cmd;

import android.net.Uri;

import com.htc.apputil2.Operation;
import com.htc.apputil2.ProviderHost;

public class CallRequest extends ProviderHost
{
    public boolean devMode;
    public Uri uri;
    public Operation operation;
    public Throwable error;
    public Long rowId;
    public Integer count;
    public Object result;
    public boolean notified;
    public StringBuilder trace;

    public CallRequest (ProviderHost owner, StringBuilder trace)
    {
        super(owner);

        this.devMode = PermissionProvider.isLogEnabled();
        this.trace = trace;

        // The trace always ends up non-null, so later code can append to it without checking.
        if (this.trace == null)
        {
            this.trace = new StringBuilder();
        }
    }

}
