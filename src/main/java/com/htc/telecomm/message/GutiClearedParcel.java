package com.htc.telecomm.message;

import com.htc.apputil2.ApiCall;

/**
 * A request of the telecomm service that carries no fields of its own.
 */
public class GutiClearedParcel extends ApiCall {

    public GutiClearedParcel(String string) {
        super(string);
    }
}
