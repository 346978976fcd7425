package com.htc.telecomm.parcel;

/**
 * The user asked to activate the plan.
 */
public class PcoUserActivateRecord extends RoamingSignaling {

    public PcoUserActivateRecord(String string) {
        super(string);
    }
}
