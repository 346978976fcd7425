/*
 * Shows a boot-time reminder when mobile data is off, with the title and message chosen by VoLTE
 * support and a single OK button. showIfNeeded reads the dataOn and isQuickBoot parameters to
 * decide whether to start the dialog, close an open one, or do nothing. The VoLTE flag travels in
 * the extras to createDialog.
 */
package com.htc.mobiledata.dialog.bootwarning;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.htc.mobiledata.MobileDataUtils;
import com.htc.mobiledata.R;

import java.util.Map;

public class BootWarningDialogVzw extends BootWarningDialogBase {
    @Override
    public String getLogTag() {
        return "MdUiBootUiVzw";
    }
    
    @Override
    public Dialog createDialog(Context context, int dialogType, Bundle args) {
        Dialog dlg = null;
        
        switch (dialogType) {
            case 1:
                // Missing args fall back to the non-VoLTE strings.
                final boolean isSupportedVolte = (args == null) ? false : args.getBoolean("VoLTE", false);
                int strId1 = R.string.vzw_turn_data_warning_boot_up_title;
                int strId2 = R.string.vzw_turn_data_warning_boot_up_message;
                
                if (isSupportedVolte) {
                    strId1 = R.string.vzw_turn_data_warning_boot_up_volte_title;
                    strId2 = R.string.vzw_turn_data_warning_boot_up_volte_message;
                }

                dlg = createHelper().a(strId1)
                    .b(strId2)
                    .a(R.string.btn_ok, createClickListener())
                    .a();
                dlg.setCancelable(true);
                if (!useFragmentDialogs())
                    dlg.setOnCancelListener(createCancelListener());
                dlg.setCanceledOnTouchOutside(false);
                break;
        }
        return dlg;
    }
    
    @Override
    public void showIfNeeded(Context ctxt, Map params) {
        Boolean dataOn = null;
        Boolean isQuickBoot = null;
        
        if (params != null) {
            dataOn = (Boolean)params.get("dataOn");
            isQuickBoot = (Boolean)params.get("isQuickBoot");
        }
        
        // Data on or unknown means there is nothing to show, except after a quick boot, where an
        // already open dialog of this class is closed. Example: dataOn=true with isQuickBoot=true
        // closes it; dataOn=null with isQuickBoot=null just returns.
        if (dataOn == null || dataOn) {
            if (isQuickBoot == null || !isQuickBoot)
                return;
            dismissSelf(ctxt);
            return;
        }
        
        // Any non-null value from getVolteSupport counts as supported.
        final boolean isSupportedVolte = MobileDataUtils.getVolteSupport() != null;

        Bundle extras = new Bundle();
        extras.putInt("dialogType", 1);
        extras.putBoolean("VoLTE", isSupportedVolte);
        
        Bundle data = extras;
        startDialog(ctxt, BootWarningDialogVzw.class, data, "fail to create " + BootWarningDialogVzw.class.getSimpleName() + " dialog: ");        
    }
    
    
    /**
     * Closes any open dialog of this runtime class. showIfNeeded ignores the returned result.
     */
    private boolean dismissSelf(Context context) {
        return closeDialog(context, getClass(), "fail to close " + getClass().getSimpleName() + " dialog: ");
    }
}
