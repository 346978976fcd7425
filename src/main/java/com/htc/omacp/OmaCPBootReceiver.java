/*
 * On a broadcast, builds the customization parser and caches its config on it. It then hands the
 * intent to a DecodeHandler built on a newly started HandlerThread, so decoding runs off the
 * receiver's thread.
 */
package com.htc.omacp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.HandlerThread;

import com.htc.omacp.customization.CustomizationParser;
import com.htc.omacp.util.Logger;

public class OmaCPBootReceiver extends BroadcastReceiver {

    private String                tag               = "OmaCPBootReceiver";
    private CustomizationParser sieCustomization = null;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Logger.info(tag, "ACTION_BOOT_COMPLETED IN");

        // The parser must exist before loadSieConfig, which dereferences it.
        sieCustomization = new CustomizationParser(context);        //SIE customization in
        loadSieConfig();

        HandlerThread handlerThread = new HandlerThread("OmaCPBootReceiver"); // create a new thread
        // The thread is started before the handler is built on it.
        handlerThread.start();
        new DecodeHandler(handlerThread,context,-1,intent,null,null,null);
    }

    private void loadSieConfig()
    {
        sieCustomization.config = sieCustomization.getConfig();
        Logger.info(tag, "createSIEConfig.mSIECustomization.mOMACPConfig:"+sieCustomization.config);
    }

}
