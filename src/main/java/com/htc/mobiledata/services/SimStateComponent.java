package com.htc.mobiledata.services;

import com.htc.apputil.ServiceRequest;
import com.htc.apputil.WorkRequest;

import java.util.LinkedList;

/**
 * This class implements a State API to query SIM state data asynchronously
 */
public class SimStateComponent extends ServiceRequest._ServiceComponent {
    // request types processed by this SimStateComponent
    private final static Class[] stateRequestTypes = {RqojSimStateChanged.class, RqojSimStateQuery.class};
    /**
     * getResultTypes returns this list; the request types are separate.
     */
    private final static Class[] queryRequestTypes = {RqojSimQueryPerform.class}; // result types used by this SimStateComponent
    // package-protected
    int reQueryCount;
    /**
     * Requests wait here until the next query. They then move as a whole list into
     * inFlightQueries.
     */
    LinkedList<RqojSimStateQuery> pendingStateQueries;
    /**
     * This holds the notification count taken at posting time. It is cleared when the query
     * response arrives.
     */
    int runningCount;
    LinkedList<RqojSimStateQuery> inFlightQueries;

    /**
     * Gets the tag of this component.
     *
     * @return a string identifying this component for logging purposes
     */
    @Override
    public String getLogTag() {
        return "MdScSimSt";
    }

    /**
     * Declares the request types of incoming and sub-requests
     *
     * @return list of all request classes this service component accepts
     */
    @Override
    protected Class[] getRequestTypes() {
        return stateRequestTypes;
    }

    /**
     * Declares the result types of the services the request delegates to
     *
     * @return list of all result types this service component requests
     */
    @Override
    protected Class[] getResultTypes() {
        return queryRequestTypes;
    }

    /**
     * Creates a task for processing service requests
     *
     * @return an initialized WorkRequest instance
     */
    @Override
    public WorkRequest createTask() {
        // Each call makes a new task bound to this component.
        return new SimStateTask(this);
    }

    /**
     * Copies the query results into response records and responds to the request.
     *
     * @param newrequest the request that holds the query information
     * @param source1 list of APN records collected by the query
     * @param source2 list of SIM records collected by the query
     */
    void copyAndDispatch(ServiceRequest._ServiceComponent.Request newrequest, final LinkedList<TimedInfo> source1, final LinkedList<QueryInfo> source2) {
        // A null source list stays null in the response instead of becoming empty.
        LinkedList<ApnStateInfo> source1dst = null;
        LinkedList<SimStateInfo> source2dst = null;

        // convert the first list from source layout to destination layout
        if (source1 != null) {
            source1dst = new LinkedList<ApnStateInfo>();
            for (TimedInfo src: source1) {
                // Null elements are dropped, so the output can be shorter than the input, while
                // order is kept.
                if (src != null) {
                    ApnStateInfo dst = new ApnStateInfo();
                    dst.startTime = src.startTime;
                    dst.endTime = src.endTime;
                    dst.enabled = src.enabled;
                    dst.slotId = src.slotId;
                    dst.apnType = src.apnType;
                    dst.apnName = src.apnName;
                    dst.apnProtocol = src.apnProtocol;
                    dst.lastUpdate = src.lastUpdate;
                    dst.lastElapsed = src.lastElapsed;

                    source1dst.add(dst);
                }
            }
        }

        // convert the second list from source layout to destination layout
        if (source2 != null) {
            source2dst = new LinkedList<SimStateInfo>();
            for (QueryInfo src: source2) {
                if (src != null) {
                    SimStateInfo dst = new SimStateInfo();
                    dst.enabled = src.enabled;
                    dst.slotId = src.slotId;
                    dst.simId = src.simId;
                    dst.apnName = src.apnName;
                    dst.apnType = src.apnType;
                    dst.apnReason = src.apnReason;
                    dst.apnProtocol = src.apnProtocol;
                    dst.apnRoamingProtocol = src.apnRoamingProtocol;

                    source2dst.add(dst);
                }
            }
        }

        // publish data to the requester
        respond(newrequest,
                    new Object[] { source1dst, source2dst },
                    null);
    }
}
