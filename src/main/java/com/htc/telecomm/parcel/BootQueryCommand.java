package com.htc.telecomm.parcel;

/**
 * Asks BootInit for the stored boot stage; its answer is PcoUiController's boot time.
 */
public class BootQueryCommand extends BootTimeParcel {

    public BootQueryCommand(String string) {
        super(string);
    }
}
