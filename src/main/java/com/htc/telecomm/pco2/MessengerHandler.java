/*
 * Runs the base result handling, then broadcasts a nested request to the phone package. An inner
 * intent aimed at this app's persist class is carried inside an outer intent, whose "path" extra
 * names the key that holds it. The handler also builds its components from the provider class,
 * takes request ids from the "elapsedRealtime" entry, and wraps outgoing calls in an ItemParcel
 * before the base dispatch.
 */
package com.htc.telecomm.pco2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.htc.apputil2.ApiCall;
import com.htc.apputil2.ArrayMap;
import com.htc.apputil2.DataStore;
import com.htc.apputil2.IntentForwarder;
import com.htc.apputil2.cmd.MessengerReceiver;
import com.htc.ex.TelecommProvider;
import com.htc.telecomm.HtcDefinition;
import com.htc.telecomm.parcel.ItemParcel;

public class MessengerHandler extends MessengerReceiver {
    @Override
    public String describe() {
        return "TcScMsngr";
    }
    
    @Override
    public void onResult(Object result, Object request) {
        super.onResult(result, request);
            
        Intent persist = new Intent("com.htc.intent.action.SERVICE_REQUEST");
        persist.setPackage(getContext().getPackageName());
        persist.setClass(getContext(), HtcDefinition.TELECOMM_PERSIST_CLASS);

        Intent wrap0 = new Intent("com.htc.intent.action.SERVICE_REQUEST");
        wrap0.setPackage("com.android.phone");
        wrap0.putExtra("path", "PersistService");
        wrap0.putExtra("PersistService", persist);

        // If building the forwarder throws, the error is dropped and no broadcast is sent for this
        // result.
        IntentForwarder forwarder = null;
        try {                        
            forwarder = new IntentForwarder(0, wrap0, 2);
        } catch(Throwable ex) {
            // ignore
        }
        if(forwarder != null)
            forwarder.sendBroadcast(getContext(), null, false);
    }

    @Override
    public ArrayMap createComponents(Context context) {
        Class type = TelecommProvider.class;
        return DataStore.createStore(type, context);
    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public Long parseRequestId(Bundle bundle) {
        // Bundle.getLong yields 0 when the key is absent, so every such bundle maps to id 0.
        return Long.valueOf(bundle.getLong("elapsedRealtime"));
    }

    @Override
    public void dispatchRequest(ApiCall request) {
        ItemParcel items = new ItemParcel(request.getName());
        items.item = request;
        super.dispatchRequest(items);
    }
}
