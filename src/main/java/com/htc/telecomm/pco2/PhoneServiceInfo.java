/*
 * Configures the command descriptor that SysKeyService names when it starts its "dispatchKeyEvent"
 * command, setting a tag, a label and a level.
 */
package com.htc.telecomm.pco2;

import android.content.Context;

import com.htc.apputil2.cmd.CmdInfo;
import com.htc.apputil2.cmd.CommandActivity;

public class PhoneServiceInfo extends CommandActivity {
    @Override
    public void configure(Context context, CmdInfo cmdInfo) {
        cmdInfo.tag = "com.android.phone";
        cmdInfo.label = "com.htc.intent.action.SERVICE_REQUEST";
        cmdInfo.level = -1;
    }
}
