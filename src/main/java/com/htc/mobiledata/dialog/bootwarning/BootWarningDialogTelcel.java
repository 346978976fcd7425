/*
 * Uses the generic boot warning with one fixed carrier page and ignores curMccMnc. Whether a link
 * appears then depends only on whether some app can open that page.
 */
package com.htc.mobiledata.dialog.bootwarning;

import android.content.Context;

public class BootWarningDialogTelcel extends BootWarningDialogGeneric {
    @Override
    public String getLogTag() {
        return "MdUiBootUiTelcel";
    }

    @Override
    protected String getCarrierUri(Context ctxt, String curMccMnc) {
        return "http://pqta.carrier-mx.example";
    }
}
