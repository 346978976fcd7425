package com.htc.telecomm.parcel;

/**
 * The device finished booting.
 */
public class BootCompletedRecord extends BootReplayCommand {

    public BootCompletedRecord(String string) {
        super(string);
    }
}
