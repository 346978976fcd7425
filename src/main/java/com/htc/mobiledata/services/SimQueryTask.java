package com.htc.mobiledata.services;

import android.content.Context;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.htc.apputil.ServiceRequest;
import com.htc.apputil.WorkRequest;
import com.htc.mobiledata.MobileDataUtils;

import java.util.LinkedList;

/**
 * Perform a SIM query in a background thread <br>
 */
// package-protected
class SimQueryTask extends WorkRequest {

    final SimQueryRequest owner;

    /**
     * Constructs a SimQueryTask.
     *
     * @param request owner's ServiceRequest
     */
    SimQueryTask(SimQueryRequest request) {
        owner = request;
    }

    /**
     * Performs the work of this task on the calling thread.
     *
     * See base class for details.
     *
     * @see WorkRequest#execute
     */
    @Override
    public Object execute(WorkRequest worker) {
        Object retVal = null;

        // retrieve service and logging mode
        MdServiceComponent service = owner.getService();
        // The per-request setting or global verbosity turns on logging. Failures below turn it on
        // regardless.
        boolean isLogging = owner.isLoggingEnabled() || ServiceRequest._ServiceComponent.isVerbose();
        // Without a service component, the API level and SIM data come from MobileDataUtils.
        int apiLevel = (service != null) ? service.getHostService() : MobileDataUtils.getApiLevel();

        // declare variables
        StringBuilder message = null;
        LinkedList accounts = null;
        TelephonyManager telephony = null;
        Throwable error = null;
        Long[] times;
        Integer simCount;
        Context context;
        long startTime;

        // handle SIM query requests only
        if (this.result instanceof RqojSimQueryPerform2) {
            // start timing and create message builder
            startTime = SystemClock.elapsedRealtime();
            message = new StringBuilder();

            // retrieve SIM count
            if (service != null) {
                simCount = service.sendToHost(this.result);
            } else {
                try {
                    // Only this fallback path is guarded. A failure leaves simCount null and is
                    // logged.
                    simCount = MobileDataUtils.getSimCount(owner.getContext());
                } catch (Throwable ex) {
                    simCount = null;
                    error = ex;
                }
            }

            // start message with service request name and SIM count
            message.append("query s");
            if (simCount == null) {
                // '-' marks an unknown SIM count. The query still goes ahead with a null count.
                message.append('-');
            } else {
                message.append(simCount);
            }

            // retrieve the telephony manager
            try {
                context = owner.getContext();
                // A failure here leaves telephony null, so no accounts are queried. It also
                // replaces any error kept from the SIM count lookup.
                telephony = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            } catch (Throwable ex) {
                error = ex;
            }

            // query accounts if we have the system services
            if (telephony != null) {
                if (service != null) {
                    // The times array is passed unchanged to queryAccounts.
                    times = service.queryRequestTimes(this.result, simCount);
                } else {
                    times = MobileDataUtils.getSubIdList(owner.getContext(), this.result, simCount);
                }

                // assume there will be no failure
                owner.hadFailure = false;

                // try to retrieve connections and SIM data
                accounts = owner.queryAccounts(this.result, apiLevel, telephony, times, message);

                message.append(", in ");
                // The elapsed time covers the SIM count, the telephony lookup and the account
                // query.
                message.append(SystemClock.elapsedRealtime() - startTime); // elapsed time
                message.append("ms");

                // log a report if there was a failure fulfilling the request
                if (owner.hadFailure) isLogging = true;
            } else {
                message.append(" (no TM)");
                // A missing telephony manager is always logged. The accounts passed on are then
                // null.
                isLogging = true;
            }

            // deliver results
            owner.respond(this.result, accounts, null);
        } // if result

        // Log report on the state of the operation
        if ((message != null) && (error != null || isLogging)) {
            // message stays null unless the result is a RqojSimQueryPerform2, so other results are
            // never logged.
            owner.logDebug(this.result, message.toString(), error);
        }

        return retVal;
    }

    /**
     * Performs clean-up at the end of the call chain.
     *
     * @see WorkRequest#onFinished
     */
    @Override
    public void onFinished(boolean isCanceled) {
        // Cleanup is identical whether or not the task was canceled.
        owner.resume();
        owner.detach();
    }
}
