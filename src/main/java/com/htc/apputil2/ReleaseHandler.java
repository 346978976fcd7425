/*
 * A handler that calls the manager's initRuntime for every message, whatever it carries.
 */
package com.htc.apputil2;

import android.os.Handler;
import android.os.Message;

class ReleaseHandler extends Handler {

    final ComponentHostService manager;

    ReleaseHandler(ComponentHostService ref) {
        manager = ref;
    } 

    public void handleMessage(Message msg){
        manager.initRuntime();
    }
    
}
