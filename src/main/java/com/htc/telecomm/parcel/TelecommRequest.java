package com.htc.telecomm.parcel;

/**
 * The request the mobile-data side sends the telecomm service by class name.
 */
public class TelecommRequest extends MobileDataRejectParcel {

    public TelecommRequest(String string) {
        super(string);
    }
}
