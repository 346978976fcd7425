package com.htc.telecomm.parcel;

/**
 * The activation succeeded: PcoUnsolicitedHandler resyncs the PCO state with the POA server's.
 */
public class StateQuery extends ResyncParcel {

    public StateQuery(String string) {
        super(string);
    }
}
