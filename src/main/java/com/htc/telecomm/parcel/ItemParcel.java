/*
 * Wraps another ApiCall in its public item field and adds no serialization overrides.
 */
package com.htc.telecomm.parcel;

import com.htc.apputil2.ApiCall;

public class ItemParcel extends ApiCall {
    public ApiCall item;

    public ItemParcel(String string) {
        super(string);
    }
}
