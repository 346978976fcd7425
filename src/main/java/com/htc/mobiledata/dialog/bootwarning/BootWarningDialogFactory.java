/*
 * Picks which boot warning to build. getDialogType maps the boot-up warning setting to a private
 * type constant, and create turns that constant into a dialog instance. When no type applies,
 * create returns null, so callers must check the result before calling showIfNeeded.
 */
package com.htc.mobiledata.dialog.bootwarning;

import com.htc.mobiledata.BootUpWarningSettings;
import com.htc.mobiledata.config.ConfigUtil;
import com.htc.mobiledata.config.MobileDataBase;
import com.htc.mobiledata.config.MobileDataConfig;

public class BootWarningDialogFactory extends MobileDataBase {
    public BootWarningDialogBase create() {
        BootWarningDialogBase dlg = null;
        
        switch (getDialogType()) {
            case DIALOG_TYPE_VZW:
                dlg = new BootWarningDialogVzw();
                break;
            
            case DIALOG_TYPE_AMX:
                dlg = new BootWarningDialogAmx();
                break;
            
            case DIALOG_TYPE_TELCEL:
                dlg = new BootWarningDialogTelcel();
                break;
            
            case DIALOG_TYPE_GENERIC:
                dlg = new BootWarningDialogGeneric();
                break;
        }
        
        return dlg;
    }
    
    /**
     * Zero matches no case in create's switch, which is how a null dialog comes about.
     */
    private static final int DIALOG_TYPE_NONE = 0;
    
    /**
     * Setting values 1, 2 and 3 select the Vzw, Amx and Telcel dialogs. Any other value falls back
     * to the phone-config flag, and the type stays NONE if that flag is absent or false.
     */
    private int getDialogType() {
        int type = DIALOG_TYPE_NONE;
        switch (BootUpWarningSettings.getBootUpWarningDialogType()) {
            case 1:
                type = DIALOG_TYPE_VZW;
                break;
            case 2:
                type = DIALOG_TYPE_AMX;
                break;
            case 3:
                type = DIALOG_TYPE_TELCEL;
                break;
            
            default:
                // other carriers get the generic dialog when the phone config enables it
                if (ConfigUtil.getBoolean(MobileDataConfig.getPhoneConfig(), "featureDataWaringBootUp", false))
                    type = DIALOG_TYPE_GENERIC;
                break;
        }
        
        return type;
    }
    
    /**
     * These values only need to differ from each other and from DIALOG_TYPE_NONE. They are private
     * to this class.
     */
    private static final int DIALOG_TYPE_VZW = 100;
    private static final int DIALOG_TYPE_AMX = 200;
    private static final int DIALOG_TYPE_TELCEL = 300;
    private static final int DIALOG_TYPE_GENERIC = 400;
}
