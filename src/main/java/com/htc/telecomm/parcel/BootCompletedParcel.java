/*
 * Adds nothing to BootReplayCommand; its type alone identifies the event.
 */
package com.htc.telecomm.parcel;

/**
 * The boot completed.
 */
public class BootCompletedParcel extends BootReplayCommand {

    public BootCompletedParcel(String string) {
        super(string);
    }
}
