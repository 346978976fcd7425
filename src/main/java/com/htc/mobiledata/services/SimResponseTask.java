/*
 * Handles results reaching the SIM-State service on a worker thread. Boot-up and SIM-state-change
 * notifications and state queries end in requestSimQueries on the owning SimStateService. A
 * finished sub-request goes, by the type of its original request, to the owner's matching update
 * method along with the data extracted from the result. Each owner call returns the new logging
 * flag and writes to one shared message builder. A throwable from any of them is kept and logged
 * with that message.
 */
package com.htc.mobiledata.services;

import com.htc.apputil.ServiceRequest;
import com.htc.apputil.WorkRequest;

/**
 * Perform a SIM query in a background thread <br>
 */
// package-protected
class SimResponseTask extends WorkRequest {

    final SimStateService owner;

    /**
     * Constructs a SimResponseTask.
     *
     * @param request owner's ServiceRequest
     */
    SimResponseTask(SimStateService request) {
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

        owner.getService();
        final StringBuilder messageBuilder = new StringBuilder();
        boolean isLogging = owner.isLoggingEnabled() || ServiceRequest._ServiceComponent.isVerbose();
        Throwable caught = null;
        // hasQueryRequest decides whether requestSimQueries runs after the type checks;
        // hasQuerySims is passed to it, true for boot-up and state-change notifications and false
        // for plain state queries.
        boolean hasQueryRequest = false;
        boolean hasQuerySims = false;

        if((result instanceof ServiceRequest._ServiceComponent.BootUpRequest) || (result instanceof RqojSimStateChanged)) {
            // The log text starts with 'b' for boot-up or 'u' for a state change, giving bSIM or
            // uSIM.
            if (result instanceof ServiceRequest._ServiceComponent.BootUpRequest) messageBuilder.append('b');
            else if (result instanceof RqojSimStateChanged)  messageBuilder.append('u');
            messageBuilder.append("SIM");

            hasQuerySims = true;
            hasQueryRequest = true;
        } else if (result instanceof RqojSimStateQuery) {
            hasQuerySims = false;
            messageBuilder.append("qSIM");
            hasQueryRequest = true;
        } else {
            // Any other result is a finished sub-request, and its original request picks which
            // owner method consumes the extracted data.
            final ServiceRequest._ServiceComponent.Request oldRequest = result.getRequest();
            if (oldRequest != null) {
                if (oldRequest instanceof RqojSimQueryAllImsi) {
                    messageBuilder.append("imsi");
                    try {
                    // The owner returns the logging flag to use from here on; if it throws,
                    // isLogging keeps its earlier value and the throwable is logged.
                    isLogging = owner.onSimUpdate(oldRequest, ((RqojSimQueryAllImsi)oldRequest).queryId,
                            RqojSimQueryAllImsi.extractImsiArray(result), isLogging, messageBuilder);
                    }catch(Throwable ex) {
                        caught = ex;
                    }
                } else if (oldRequest instanceof RqojSimQueryPerform2) {
                    messageBuilder.append("sim");
                    try {
                    isLogging = owner.onImsiUpdate(oldRequest, ((RqojSimQueryPerform2)oldRequest).queryId,
                            RqojSimQueryPerform2.extractList(result), isLogging, messageBuilder);
                    }catch(Throwable ex) {
                        caught = ex;
                    }
                } else if (oldRequest instanceof RqojSimHistoryAccess2) {
                    messageBuilder.append("db");
                    try {
                    isLogging = owner.processSimResult(oldRequest, ((RqojSimHistoryAccess2)oldRequest).timestamp,
                            RqojSimHistoryAccess2.extractList(result), isLogging, messageBuilder);
                    }catch(Throwable ex) {
                        caught = ex;
                    }
                } else {
                    // Unknown sub-request types, and results without a request, are always logged.
                    isLogging = true;
                    messageBuilder.append("illegal response:");
                    messageBuilder.append(oldRequest);
                }
            } else {
                isLogging = true;
                messageBuilder.append("illegal request:");
                messageBuilder.append(result);
            }
        }

        if (hasQueryRequest) {
            try {
            // Runs only for the notification and query types above; a throwable is kept so that it
            // is logged with the message.
            isLogging = owner.requestSimQueries(result, hasQuerySims, isLogging, messageBuilder);
            }catch(Throwable ex) {
                        caught = ex;
            }
        }

        // log event if the user wants or is definitely troubled
        if ((messageBuilder != null) && ((caught != null) || isLogging))  {
            owner.logDebug(result, messageBuilder.toString(), caught);
        }

        return retVal;
    }

    /**
     * Performs clean-up at the end of the call chain.
     *
     * See base class for details.
     *
     * @see WorkRequest#onFinished
     */
    @Override
    public void onFinished(boolean isCanceled) {
        // Runs whether or not the task was canceled: the owner is resumed first, then detached.
        owner.resume();
        owner.detach();
    }
}
