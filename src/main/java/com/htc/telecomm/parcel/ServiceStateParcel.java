/*
 * A fieldless ApiCall: only its class tells which change happened.
 */
package com.htc.telecomm.parcel;

import com.htc.apputil2.ApiCall;

/**
 * The service state changed.
 */
public class ServiceStateParcel extends ApiCall {

    public ServiceStateParcel(String string) {
        super(string);
    }
}
