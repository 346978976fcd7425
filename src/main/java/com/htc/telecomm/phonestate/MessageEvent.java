package com.htc.telecomm.phonestate;

import com.htc.apputil2.ApiCall;

/**
 * Published for each forwarded telephony message whose what matches the registration mask, with a
 * snapshot of the monitored ids.
 */
public class MessageEvent extends ApiCall {
    public volatile Long subId;
    public volatile Long[] subIds;
    public volatile int what;
    public volatile int arg1;
    public volatile int arg2;
    public volatile Object obj;

    /**
     * Constructor indicating this block is based on the ApiCall.
     */
    public MessageEvent(String functionName) {
        super(functionName);
    }
}
