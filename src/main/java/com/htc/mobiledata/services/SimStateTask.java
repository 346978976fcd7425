package com.htc.mobiledata.services;

import com.htc.apputil.ServiceRequest;
import com.htc.apputil.WorkRequest;

import java.util.LinkedList;

/**
 * Perform a await-results task in a background thread <br>
 */
// package-protected
class SimStateTask extends WorkRequest {

    final SimStateComponent owner;

    /**
     * Constructs a SimStateTask.
     *
     * @param request owner's ServiceRequest
     */
    SimStateTask(SimStateComponent request) {
        owner = request;
    }

    /**
     * Performs the work of this task on the calling thread.
     * <p>
     * {@inheritDoc}
     */
    @Override
    public Object execute(WorkRequest worker) {
        Object retVal = null;

        // == step 0: retrieve service and logging mode
        MdServiceComponent service = owner.getService();
        StringBuilder message = new StringBuilder();
        boolean queryNow = false;
        boolean isLogging = owner.isLoggingEnabled() || ServiceRequest._ServiceComponent.isVerbose();
        // The slot appears only in log text. Without a service it is 0.
        int simSlot = (service != null) ? service.notifyHost() : 0;
        int pendingCount;
        int inFlightCount;

        // cases: (1) state change notification, (2) state query, (3) SIM query response
        if (result instanceof RqojSimStateChanged) {
            // Every notification raises the count. Several notifications during a running query
            // are folded into one follow-up query.
            owner.reQueryCount++;

            // notes for logging
            message.append("re-qry ");
            message.append(simSlot);
            message.append(": ");
            message.append(owner.reQueryCount);

            // log how many other pending queries
            pendingCount = 0;
            if (owner.pendingStateQueries != null) {
                pendingCount = owner.pendingStateQueries.size();
                message.append('+');
                message.append(pendingCount);
            }

            // log how many other running queries
            message.append(" running ");
            message.append(owner.runningCount);

            if (owner.inFlightQueries != null) {
                inFlightCount = owner.inFlightQueries.size();
                message.append('+');
                message.append(inFlightCount);
            } else {
                // A missing in-flight list counts as 0. Example: 1 notification, 0 pending, 0
                // running, no list posts a query.
                inFlightCount = 0;
            }

            // query only when nothing is in flight or running
            queryNow = (inFlightCount + owner.runningCount) <= 0
                    && (pendingCount + owner.reQueryCount) > 0;
        } else if (result instanceof RqojSimStateQuery) {
            // find or create the pending list
            if (owner.pendingStateQueries == null) {
                // The list is created lazily here. It is set to null again when handed to
                // inFlightQueries.
                owner.pendingStateQueries = new LinkedList<RqojSimStateQuery>();
            }

            // append the new pending request
            owner.pendingStateQueries.add((RqojSimStateQuery)result);
            // This count includes the request just added, so it is at least 1. A query goes out
            // whenever nothing is running or in flight.
            pendingCount = owner.pendingStateQueries.size();

            // more notes for logging
            message.append("qry ");
            message.append(simSlot);
            message.append(": ");
            message.append(owner.reQueryCount);
            message.append('+');
            message.append(pendingCount);

            // log how many other running queries
            message.append(" running ");
            message.append(owner.runningCount);

            if (owner.inFlightQueries != null) {
                inFlightCount = owner.inFlightQueries.size();
                message.append('+');
                message.append(inFlightCount);
            } else {
                inFlightCount = 0;
            }

            // query only when nothing is in flight or running
            queryNow = (inFlightCount + owner.runningCount) <= 0
                    && (pendingCount + owner.reQueryCount) > 0;
        } else {
            // get the sub-request of the currently finalized request object
            final ServiceRequest._ServiceComponent.Request oldRequest = result.getRequest();

            if (oldRequest != null) {
                if (oldRequest instanceof RqojSimQueryPerform) {
                    message.append("resp ");
                    message.append(simSlot);
                    message.append(": ");
                    message.append(owner.runningCount);
                    // Any query-perform response ends the running query. The counter resets no
                    // matter what it held.
                    owner.runningCount = 0;

                    // for each in-flight request
                    if (owner.inFlightQueries != null) {
                        // Every in-flight requester gets the same two response lists.
                        inFlightCount = owner.inFlightQueries.size();
                        message.append('+');
                        message.append(inFlightCount);

                        // retrieve response lists
                        LinkedList<TimedInfo> response1 = RqojSimQueryPerform.getFirstList(result);
                        LinkedList<QueryInfo> response2 = RqojSimQueryPerform.getSecondList(result);

                        // send the lists to each requester
                        while (owner.inFlightQueries.size() > 0) {
                            // Requesters are answered in arrival order. Null entries are skipped.
                            RqojSimStateQuery oldQuery = owner.inFlightQueries.remove(0);
                            if (oldQuery != null) owner.copyAndDispatch(oldQuery, response1, response2);
                        }
                    }

                    // try again if there are still queries
                    message.append(" remain ");
                    message.append(owner.reQueryCount);
                    pendingCount = 0;
                    if (owner.pendingStateQueries != null) {
                        pendingCount = owner.pendingStateQueries.size();
                        message.append('+');
                        message.append(pendingCount);
                    }

                    // No running check is needed here. This response ended the run and the
                    // in-flight list was just emptied. Work queued meanwhile starts the next query
                    // at once.
                    queryNow = (pendingCount + owner.reQueryCount) > 0;
                } else {
                    // A response to any other request changes no counters and triggers no query.
                    message.append("illegal response:");
                    message.append(oldRequest);
                    isLogging = true;
                }
            } else {
                message.append("illegal request:");
                message.append(result);
                isLogging = true;
            }
        }

        // schedule another query immediately, if one is pending
        if (queryNow) {
            RqojSimQueryPerform newRequest = new RqojSimQueryPerform(result.getName());
            // success is true only when at least one state change is being answered.
            newRequest.success = (owner.reQueryCount > 0);
            if ((owner.pendingStateQueries != null) && (owner.pendingStateQueries.size() > 0)) {
                // Only the first pending request is attached. The whole pending list becomes the
                // in-flight batch that the response is dispatched to.
                newRequest.request = (owner.pendingStateQueries.get(0));
                owner.inFlightQueries = owner.pendingStateQueries;
                owner.pendingStateQueries = null;
            }
            // Example: 2 notifications and 3 queued requests give runningCount 2, reQueryCount 0
            // and 3 in flight. With no notifications runningCount is 0, and only the in-flight
            // list blocks new queries.
            owner.runningCount = owner.reQueryCount;
            owner.reQueryCount = 0;

            // trigger SIM query
            owner.post(newRequest);

            // a new query is always logged
            isLogging = true;
        }

        // log event if the user wants or is definitely troubled
        if (message != null) {
            if ((null != null) || isLogging) {
                owner.logDebug(result, message.toString(), null);
            }
        }

        return retVal;
    }

    /**
     * Performs clean-up at the end of the call chain.
     * <p>
     * {@inheritDoc}
     */
    @Override
    public void onFinished(boolean isCanceled) {
        // Cleanup is identical whether or not the task was canceled.
        owner.resume();
        owner.detach();
    }
}
