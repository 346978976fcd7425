package com.htc.telecomm.parcel;

/**
 * An extra SIM was provisioned or unprovisioned; the bundle holds the state and ICC type.
 */
public class SimProvisionCall extends SimEvent {

    public SimProvisionCall(String string) {
        super(string);
    }
}
