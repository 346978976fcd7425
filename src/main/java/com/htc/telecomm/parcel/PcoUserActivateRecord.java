package com.htc.telecomm.parcel;

import com.htc.apputil2.ApiCall;

/**
 * The user asked to activate the plan.
 */
public class PcoUserActivateRecord extends ApiCall {

    public PcoUserActivateRecord(String string) {
        super(string);
    }
}
