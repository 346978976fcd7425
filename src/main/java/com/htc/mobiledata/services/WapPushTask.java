/*
 * Handles a RqojOmaCpDecode request. When its mime type is application/vnd.wap.connectivity-wbxml,
 * it broadcasts a WAP_PUSH_RECEIVED intent addressed to OmaCPPushReceiver in this package;
 * otherwise it records the type as unsupported. The request is answered either way, and the owner
 * is resumed and detached when the task finishes.
 */
package com.htc.mobiledata.services;

import android.content.Intent;
import android.text.TextUtils;

import com.htc.apputil.IntentForwarder;
import com.htc.apputil.ServiceRequest;
import com.htc.apputil.WorkRequest;
import com.htc.omacp.OmaCPPushReceiver;

// forwards a decoded WAP Push to OmaCPPushReceiver when the mime is 'vnd.wap.connectivity-wbxml'
class WapPushTask extends WorkRequest {

    final OmaCpDecodeService owner;

    WapPushTask(OmaCpDecodeService owner) {
        this.owner = owner;
    }

    @Override
    public Object execute(WorkRequest prior) {
        MdServiceComponent apn  = owner.getService();
        Throwable error = null;
        boolean foundIssue = false;
        StringBuilder context = new StringBuilder();
        if(owner.isLoggingEnabled() || ServiceRequest._ServiceComponent.isVerbose()) foundIssue = true;
        if(apn != null) {
            apn.notifyHost();
            apn.getProvider();
        }
        if(this.result instanceof RqojOmaCpDecode){
            final RqojOmaCpDecode wap = ((RqojOmaCpDecode)this.result);
            if(TextUtils.equals(wap.mimeType, "application/vnd.wap.connectivity-wbxml")){

                Intent ii = new Intent("com.htc.mobiledata.intent.WAP_PUSH_RECEIVED");
                ii.setPackage(owner.getContext().getPackageName());
                ii.setClass(owner.getContext(), OmaCPPushReceiver.class);
                ii.setType(wap.mimeType);
                // Transaction id and PDU type come from the request's startTime and endTime and
                // are added only when present. Header and data come from payload and signature.
                if(wap.startTime != null)
                    ii.putExtra("transactionId", wap.startTime.intValue());
                if(wap.endTime != null)
                    ii.putExtra("pduType", wap.endTime.intValue());
                ii.putExtra("header", wap.payload);
                ii.putExtra("data", wap.signature);
                IntentForwarder sample = new IntentForwarder(0, ii, 2);
                // A broadcast failure is kept only for the log; the request is still answered
                // below.
                error = sample.sendBroadcast(owner.getContext(), null, false);
                context.append("received");
            } else {
                context.append("not support: ").append(wap.mimeType);
                foundIssue = true;
            }
            // respond runs for every decode request, supported or not. Other request types are
            // neither answered nor forwarded.
            owner.respond(this.result, null, null);
        }
        // The log is written on a broadcast error, an unsupported type, or when logging is on.
        if(context != null && (error != null || foundIssue)){
            owner.logDebug(this.result, context.toString(), error);
        }
        return null;
    }

    @Override
    public void onFinished(boolean late) {
        owner.resume();
        owner.detach();
    }

}
