/*
 * Request naming the package and action that open the channel.
 */
package com.htc.apputil2.cmd;

import com.htc.apputil2.ApiCall;

public class StartRequest extends ApiCall {
    public String packageName;
    public String action;

    public StartRequest(String strand) {
        super(strand);
    }
}
