/*
 * Shows a warning for a temporary failure code. showErrorDialog packs dialog type 1 and the code
 * into extras and starts this dialog; createDialog reads them back to build a titled message with
 * a single OK button. Any other dialog type makes createDialog return null.
 */
package com.htc.mobiledata.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.htc.apputil.NoActivityDialog;
import com.htc.mobiledata.R;

public class TelcelClearCodeWarningDialog extends NoActivityDialog {
    @Override
    public String getLogTag() {
        return "MdTelcelCC";
    }
    
    @Override
    public Dialog createDialog(Context context, int dialogType, Bundle args) {
        Dialog dlg = null;
        
        switch (dialogType) {
            case 1:
                // Missing args or a missing key give -1, which picks the no-subscription text.
                int errorCode = (args == null) ? -1 : args.getInt("temporary_fail_error_code", -1);
                int strId = (errorCode == 29) ? R.string.telcel_clear_code_message_auth_failed : R.string.telcel_clear_code_message_no_subscr;
                // The code is appended for the user. For example, 29 gives the auth-failed text
                // followed by " -29-", and -1 gives " --1-".
                String errorMsg = getString(strId) + " -" + errorCode + "-";
                
                dlg = createHelper().a(R.string.warning_title)
                    .a(errorMsg)
                    .a(R.string.va_ok, new TelcelClearCodeOkListener(this))
                    .a();
                dlg.setCancelable(true);
                // When fragment dialogs are in use, no cancel listener is attached here.
                if (!useFragmentDialogs())
                    dlg.setOnCancelListener(createCancelListener());
                dlg.setCanceledOnTouchOutside(false);
                break;
        }
        return dlg;
    }
    
    public static boolean showErrorDialog(Context ctxt, int code) {
        Bundle extras = new Bundle();
        extras.putInt("dialogType", 1);
        extras.putInt("temporary_fail_error_code", code);
        
        return startDialog(ctxt, TelcelClearCodeWarningDialog.class, extras, "fail to create " + TelcelClearCodeWarningDialog.class.getSimpleName() + " dialog: ");
    }
}
