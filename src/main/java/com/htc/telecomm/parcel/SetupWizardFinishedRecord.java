/*
 * A BootResetCommand that adds nothing; only its class differs from its parent.
 */
package com.htc.telecomm.parcel;

/**
 * The setup wizard finished.
 */
public class SetupWizardFinishedRecord extends BootResetCommand {

    public SetupWizardFinishedRecord(String string) {
        super(string);
    }
}
