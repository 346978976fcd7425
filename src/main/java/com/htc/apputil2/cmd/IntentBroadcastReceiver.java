package com.htc.apputil2.cmd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.htc.apputil2.ArrayMap;
import com.htc.apputil2.DataStore;
import com.htc.apputil2.Operation;

/**
 * Hands a broadcast that the manifest delivers to the IntentReceiver of the store that registers
 * its action, and forwards the parcels it makes to the receiver's service.
 */
public class IntentBroadcastReceiver extends BroadcastReceiver {

    /** The DataStore whose receivers take the broadcasts. */
    public Class getStoreClass() {
        return null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // a broadcast addressed to another package (the phone's SERVICE_REQUEST) is not ours
        if ((intent.getPackage() != null) && !intent.getPackage().equals(context.getPackageName())) {
            return;
        }
        ArrayMap components = DataStore.createStore(getStoreClass(), context);
        for (int i = 0; (components != null) && (i < components.size()); i++) {
            Object o = components.valueAt(i);
            if ((o instanceof IntentReceiver) && TextUtils.equals(((IntentReceiver)o).getAction(), intent.getAction())) {
                IntentReceiver rx = (IntentReceiver)o;
                StringBuilder trace = new StringBuilder();
                Parcelable[] parcels = (Parcelable[])rx.invoke(Operation.RECEIVER_RECEIVED_INTENT, intent,
                    SystemClock.elapsedRealtime(), trace);
                Throwable e = (parcels != null) ? rx.forward(parcels) : null;
                if ((e != null) || PermissionProvider.isLogEnabled()) {
                    Log.d(rx.getComponentTag(), trace.toString(), e);
                }
            }
        }
    }
}
