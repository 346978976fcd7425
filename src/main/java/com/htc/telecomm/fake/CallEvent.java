/*
 * Action-named API call that hands its action string unchanged to ApiCall.
 */
package com.htc.telecomm.fake;

import com.htc.apputil2.ApiCall;

public class CallEvent extends ApiCall {
    public CallEvent(String action) {
        super(action);
    }
}
