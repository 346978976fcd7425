/*
 * Common base for boot warnings. finishWithResult sends service request 19 with the given uri and,
 * only when it is non-null, the dontShow flag, then closes the dialog. Subclasses decide in
 * showIfNeeded whether anything is shown.
 */
package com.htc.mobiledata.dialog.bootwarning;

import android.content.Context;
import android.os.Bundle;

import com.htc.apputil.NoActivityDialog;

import java.util.Map;

public abstract class BootWarningDialogBase extends NoActivityDialog {
    @Override
    public String getLogTag() {
        return "MdUiBootUi";
    }
    
    protected void finishWithResult(Boolean result, String uri, Boolean dontShowAgain) {
        Bundle extras = new Bundle();
        
        if (dontShowAgain != null)
            extras.putBoolean("dontShow", dontShowAgain);
        
        sendServiceRequest(19, uri, extras, getLogTag());
        finish();
    }
    
    public abstract void showIfNeeded(Context ctxt, Map params);
}
