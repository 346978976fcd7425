package com.htc.telecomm.parcel;

import com.htc.apputil2.ApiCall;

/**
 * The PCO value the modem reported; null when the update carried none.
 */
public class PcoStateRecord extends ApiCall {

    public Integer count;

    public PcoStateRecord(String string) {
        super(string);
    }
}
