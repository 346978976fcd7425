/*
 * Handles start-command requests whose intent action is com.htc.mobiledata.intent.REQUEST. Each
 * one is wrapped in an IntentEventTask and submitted to a RequestThreadManager that is built on
 * first use. pendingCount rises with each accepted submission, and isIdle reports idle only while
 * it is zero or below. release shuts the runner down. The opt helpers read optional Bundle values.
 */
package com.htc.mobiledata.services;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.htc.apputil.RequestThreadManager;
import com.htc.apputil.ServiceRequest;

/**
 * Runs REQUEST intents as tasks on a worker thread
 */
public class OnceService extends ServiceRequest._ServiceComponent {

    static final String LOG_TAG_PREFIX = "MdScOnce";
    private RequestThreadManager taskRunner;
    /**
     * Raised before each submit and rolled back when the submit is refused.
     */
    int pendingCount;

    @Override
    public String getLogTag(){
        return LOG_TAG_PREFIX;
    }

    @Override
    public void onHostAttached(Object service) {
        getHostService();
    }

    @Override
    public boolean dispatch(ServiceRequest._ServiceComponent.Request request) {
        // The original start intent travels under the onStartCommand key. A request without it, or
        // with another action, is not handled and false is returned.
        Intent order = (Intent)request.data.getParcelable("onStartCommand");
        if(order != null){
            String action = order.getAction();
            if(TextUtils.equals(action, "com.htc.mobiledata.intent.REQUEST")){
                return dispatchRequest(request, order);
            }else if(isVerbose()){
                StringBuilder sb = new StringBuilder();
                describeRequest(sb, request);
                sb.append("unexpected intent: ").append(order.getAction());
                Log.e(getLogTag(), sb.toString());
            }
        }
        return false;
    }

    @Override
    public boolean isIdle(boolean timedOut) {
        boolean ret = pendingCount <= 0;
        return ret;
    }

    @Override
    public void release() {
        if(taskRunner != null){
            taskRunner.shutdown();
            taskRunner = null;
        }
    }

    private void getHostService(){
    }

    private boolean dispatchRequest(ServiceRequest._ServiceComponent.Request roj, Intent order){

        // The runner is built once and reused. It is built even when no host manager is available,
        // with null passed as host and only a warning logged.
        if(this.taskRunner == null) {
            MdServiceComponent apn = this.getService();
            RequestThreadManager host = null;
            if(apn != null){
                host = apn.getRequestManager();
                if(host == null){
                    Log.w(getLogTag(), describeRequest(null, roj) + " unloading");
                }
            }
            this.taskRunner = new RequestThreadManager(host, null, getLogTag());
        }
        IntentEventTask worker =  new IntentEventTask(this);
        worker.intent = order;
        worker.serviceRequest = roj;
        // The count is raised before submit, so the component does not report idle while the task
        // is being queued. A submit result of zero or less counts as refusal: the count is undone
        // and the component detaches.
        ++this.pendingCount;
        boolean ok = true;
        if(this.taskRunner.submit(worker) <= 0){
            --this.pendingCount;
            Log.e(getLogTag(), describeRequest(null, roj) + "fail to perform");
            detach();
            ok = false;
        }
        return ok;
    }

    /**
     * Returns the Intent nested under the detail extra. It returns null and logs a warning when
     * that extra is absent or cannot be cast to Intent.
     */
    Intent extractDetailIntent(Intent order, ServiceRequest._ServiceComponent.Request roj){
        Intent ret = null;
        Throwable error = null;
        try{
            ret = (Intent) order.getParcelableExtra("detail");
        }catch(Throwable ex){
            error = ex;
        }
        if(ret == null ){
            Log.w(getLogTag(), describeRequest(null, roj) + "intent format incorrect: " + roj, error);
        }
        return ret;
    }

    /**
     * Each opt helper returns null when the bundle or key is null or the key is absent, so callers
     * can tell a missing value from a stored false, 0 or empty one.
     */
    Boolean optBoolean(Bundle basis, String code){
        return (basis != null && code != null && basis.containsKey(code)) ? Boolean.valueOf(basis.getBoolean(code)) : null;
    }

    final Integer optInteger(Bundle basis, String code) {
        return (basis != null && code != null && basis.containsKey(code)) ? Integer.valueOf(basis.getInt(code)) : null;
    }

    final Long optLong(Bundle basis, String code) {
        return (basis != null && code != null && basis.containsKey(code)) ? Long.valueOf(basis.getLong(code)) : null;
    }

    final String optString(Bundle basis, String code){
        return (basis != null && code != null && basis.containsKey(code)) ? basis.getString(code) : null;
    }

}
