package com.htc.telecomm.parcel;

import com.htc.apputil2.ApiCall;

/**
 * The default data subscription changed.
 */
public class DefaultDataSubscriptionRecord extends ApiCall {

    public DefaultDataSubscriptionRecord(String string) {
        super(string);
    }
}
