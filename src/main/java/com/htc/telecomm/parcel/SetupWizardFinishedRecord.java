package com.htc.telecomm.parcel;

import com.htc.apputil2.ApiCall;

/**
 * The setup wizard finished.
 */
public class SetupWizardFinishedRecord extends ApiCall {

    public SetupWizardFinishedRecord(String string) {
        super(string);
    }
}
