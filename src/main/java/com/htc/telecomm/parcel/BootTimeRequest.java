package com.htc.telecomm.parcel;

/**
 * PcoCallHandler's query of the stored boot stage, which BootInit answers.
 */
public class BootTimeRequest extends BootQueryCommand {

    public BootTimeRequest(String string) {
        super(string);
    }
}
