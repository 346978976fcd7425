/*
 * Receives Bundle messages from a messenger link and routes them to registrant handlers by path.
 * onInit builds the path-to-handler map once through createComponents, records the count and build
 * time in the requester's log, and enables the requester. dispatch finds the handler for the
 * bundle's "path" and asks it for MESSENGER_RECEIVED_PARCEL with the Messenger, request id and a
 * log buffer. Each returned parcelable is turned into an ApiCall, stamped with the request id and
 * passed to dispatchRequest, which submits it.
 */
package com.htc.apputil2.cmd;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;

import com.htc.apputil2.ApiCall;
import com.htc.apputil2.ArrayMap;
import com.htc.apputil2.Operation;
import com.htc.apputil2.OperationHandler;

public class MessengerReceiver extends MessengerLink
{
    /**
     * Stays null until onInit succeeds; dispatch rejects every message while it is null.
     */
    private ArrayMap components;

    @Override
    public String describe() {
        return "MsngrRx";
    }

    public ArrayMap createComponents(Context context) {
        return null;
    }

    public Long parseRequestId(Bundle extras) { return null; }

    public void dispatchRequest(ApiCall request) { submit(request); }

    @Override
    public void onInit(RequestInfo requester) {
        // Built only once. If createComponents throws, the error is stored and components stays
        // null, so a later onInit tries again; the requester is enabled either way.
        if(components==null) {
            final long started = getElapsed();
            try {
                components = createComponents(getContext());
            } catch(Throwable e) {
                requester.error = e;
            }
            final long ending = getElapsed();
            if(requester.error==null) {
                if(components!=null) {
                    requester.logBuffer.append(components.size());
                    requester.logBuffer.append('*');
                } else {
                    requester.logBuffer.append("no ");
                }
                requester.logBuffer.append("components");
                // The time is logged only when positive, giving for example "3*components, in
                // 12ms".
                if(ending>started) {
                    requester.logBuffer.append(", in ");
                    requester.logBuffer.append(ending - started);
                    requester.logBuffer.append("ms");
                }
            }
            requester.enabled = true;
        }
    }

    @Override
    public boolean dispatch(int msgId, Object msg) {
        if((msg==null) || !(msg instanceof Bundle))
            return false;

        if(components==null)
            return false;

        // Example: message id 7 gives the log prefix "Msg.7.".
        final String prefix = "Msg." + msgId + '.';
        boolean fire = false;
        final Bundle extras = (Bundle)msg;

        Long time = null;
        try {
            time = parseRequestId(extras);
        } catch(Throwable e) { }

        String path = extras.getString("path");
        Parcelable messenger = extras.getParcelable("Messenger");
        StringBuilder logBuffer = new StringBuilder();

        Parcelable[] parcels = null;
        Throwable e = null;

        try {
            // A path with no handler leaves parcels null; a handler that fails or returns another
            // type is caught into e.
            OperationHandler handler = (OperationHandler)components.get(path);
            if(handler!=null)
                parcels = (Parcelable[])handler.invoke(Operation.MESSENGER_RECEIVED_PARCEL, messenger, time, logBuffer);
        } catch(Throwable er) {
            e = er;
        }

        String message = null;
        // The handler's log text is printed only in debug or provider-log mode; an empty log with
        // an error prints "request not supported".
        if(logBuffer.length()>0) {
            if(isDebug() || PermissionProvider.isLogEnabled())
                message = logBuffer.toString();
        } else if(e!=null) {
            message = "request not supported";
        }
        if(message!=null)
            android.util.Log.d(describe(), "[" + prefix + "] " + message, e);

        if((parcels!=null) && (parcels.length>0)) {

            int acceptedCount = 0;
            for(Parcelable parcel: parcels) {
                if(parcel==null)
                    continue;
                fire = true;
                ++acceptedCount;
            }
            // Numbering is used only when more than one entry is non-null, and it advances for
            // null slots too. Example: [p, null, q] tags p "Msg.7.1." and q "Msg.7.3.".
            int sequence = (acceptedCount>1)?(1):(0);
            for(Parcelable parcel: parcels) {
                final Parcelable parcel0 = parcel;
                final StringBuilder currLogBuffer = new StringBuilder(prefix);
                if(sequence>0) {
                    currLogBuffer.append(sequence);
                    currLogBuffer.append('.');
                    ++sequence;
                }

                StringBuilder builder = new StringBuilder("[");
                builder.append(currLogBuffer.toString());
                builder.append("] request");
                ApiCall request = null;
                try {
                    request = ApiCall.fromParcelable(parcel0, currLogBuffer.toString());
                } catch(Throwable er) {
                    builder.append(" corrupted");
                    android.util.Log.w(describe(), builder.toString(), er);
                }
                if(request==null)
                    continue;
                // A non-zero request id replaces the timestamp carried in the parcel.
                if((time!=null) && (time!=0))
                    request.timestamp = time;
                if(PermissionProvider.isLogEnabled()) {
                    builder.append(" received: ");
                    builder.append(request);
                    android.util.Log.d(describe(), builder.toString());
                }
                try {
                    dispatchRequest(request);
                } catch(Throwable er) {
                    builder.append(" not dispatched");
                    android.util.Log.w(describe(), builder.toString(), er);
                }
            }
        }

        // True whenever any non-null parcelable was returned, even if conversion or dispatch of
        // all of them failed.
        return fire;
    }
}
