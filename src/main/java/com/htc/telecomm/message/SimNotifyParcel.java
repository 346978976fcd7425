package com.htc.telecomm.message;

import com.htc.apputil2.ApiCall;

/**
 * A request of the telecomm service that carries no fields of its own.
 */
public class SimNotifyParcel extends ApiCall {

    public SimNotifyParcel(String string) {
        super(string);
    }
}
