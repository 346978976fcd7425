package com.htc.telecomm.message;

import com.htc.telecomm.parcel.ReinitParcel;

/**
 * The phone was told to delete the GUTI: PcoRadioTask sends its radio command again.
 */
public class GutiClearedParcel extends ReinitParcel {

    public GutiClearedParcel(String string) {
        super(string);
    }
}
