package com.htc.apputil;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import com.htc.mobiledata.services.MdServiceComponent;

/**
 * Timing and naming helpers shared by the service request classes
 */
public class ServiceRequest {

    //the time since the component was marked as started, 0 if not tracked (debug only)
    static long elapsedTime(_ServiceComponent req) {
        // Only a debug build with a start mark measures anything; every other case reports 0.
        if (ServiceRuntime.debug && req != null && req.startedAt != null) {
            return android.os.SystemClock.elapsedRealtime() - req.startedAt;
        }

        return 0L;
    }

    //marks the start, or adds the span since the start mark to the total time (debug only)
    static long accumulateTime(_ServiceComponent req, boolean started) {
        long measured = 0L;
        if (ServiceRuntime.debug && req != null) {
            if (started) {
                // A second start call keeps the first mark, so a repeated start does not shorten
                // the measured span.
                if (req.startedAt == null) {
                    req.startedAt = android.os.SystemClock.elapsedRealtime();
                }
            } else if (req.startedAt != null) {
                // For example, a start at 1000 and a stop at 1250 add 250 ms. Clearing the mark
                // makes a repeated stop add nothing.
                req.totalTime += android.os.SystemClock.elapsedRealtime() - req.startedAt;
                req.startedAt = null;
            }

            measured = req.totalTime;
        }

        return measured;
    }

    static String stripPrefix(String subject, String prefix) {
        if (subject != null && prefix != null) {
            int len = prefix.length();
            // The check is strictly longer, so a subject equal to the prefix comes back unchanged
            // and never empty.
            if (subject.length() > len && subject.startsWith(prefix)) {
                subject = subject.substring(len);
            }
        }

        return subject;
    }

    /**
     * ServiceComponent provides the convenient callbacks for dispatching and monitoring service requests
     */
    public static class _ServiceComponent {

        /**
         * Controls the log tag for this component
         *
         * @return the log tag, or null for the default one
         */
        public String getLogTag() {
            // Subclasses override this to change the tag. Init falls back to "SrvReqCompnt" when it
            // returns null.
            return null;
        }

        void init(Context context, Object attachedObject) {
            this.context = context;

            // Only a PendingRequest becomes the host. Without one, getService returns null and detach
            // sends nothing.
            if (attachedObject != null && attachedObject instanceof PendingRequest) {
                this.host = (PendingRequest) attachedObject;
            }

            String tag = getLogTag();
            if (tag == null) {
                tag = "SrvReqCompnt";
            }

            this.logTag = tag;
        }

        /**
         * Notify that the component is host-attached
         *
         * @param hostObject the host object attached
         */
        protected void onHostAttached(Object hostObject) {
            //empty routine
        }

        /**
         * Dispatch a request descriptor broadcasted to this component.
         * The default implementation is to dispatch matching request types returned by getRequestTypes and
         * implicit generated one for all results returned by getResultTypes()
         *
         * @param task the request task descriptor to be dispatched
         * @return true the dispatching is successful
         */
        protected boolean dispatch(Request task) {
            // Both type getters return null by default, so this returns false unless a subclass
            // supplies types.
            return dispatchMatching(task, getRequestTypes(), getResultTypes());
        }

        /**
         * These fields hold only the outcome of the most recent dispatchMatching call and are reset at
         * its start.
         */
        boolean matchesRequest = false;
        boolean matchesResult = false;

        /**
         * Dispatch the give request to a particular work queue
         *
         * @param task the actual request task
         * @param requestTypes the request types this component is interested in
         * @param resultTypes the result types this component is interested in
         * @return true the request is intercepted, otherwise not proceeded
         */
        protected boolean dispatchMatching(Request task,
                                                  Class[] requestTypes,
                                                  Class[] resultTypes) {
            if (task != null) {
                matchesRequest = false;
                matchesResult = false;

                // Request types are tested against the task itself. Result types are tested against
                // task.getRequest(), which is null for a dropped descriptor, so a dropped descriptor
                // never matches a result type.
                if (requestTypes != null) {
                    //match request types
                    for (Class eachReq : requestTypes) {
                        if (eachReq.isInstance(task)) {
                            matchesRequest = true;
                            break;
                        }
                    }
                }

                if (matchesRequest) {
                    // A request-type match wins, and result types are not checked.
                    return sendRequest(task);
                }

                if (resultTypes != null) {
                    Request peer = task.getRequest();

                    //match the result types
                    for (Class eachRes : resultTypes) {
                        if (eachRes.isInstance(peer)) {
                            matchesResult = true;
                            break;
                        }
                    }

                    if (matchesResult) {
                        return sendRequest(task);
                    }
                }
            }

            return false;
        }

        /**
         * @return The list of request types
         */
        protected Class[] getRequestTypes() {
            return null;
        }

        /**
         * @return The list of result types
         */
        protected Class[] getResultTypes() {
            return null;
        }

        /**
         * Check if the component is idle
         *
         * @param checkIdle not used by the default implementation
         * @return true if no request is pending
         */
        protected boolean isIdle(boolean checkIdle) {
            // Each suspend and each accepted sendRequest adds one, and each resume subtracts one.
            // Extra resumes push the count below zero, and the component still counts as idle.
            return busyCount <= 0;
        }

        /**
         * Ask the component to release all resources
         */
        protected void release() {
            // Clearing the field makes the next sendRequest create a fresh manager.
            if (requestManager != null) {
                requestManager.shutdown();
                requestManager = null;
            }
        }

        /**
         * Determine if the component is ready for proceeding the requests
         */
        public boolean isReady() {
            return true;
        }

        private int busyCount;

        private RequestThreadManager requestManager;

        /**
         * Retrieve the request scheduler to run the requests
         */
        public RequestThreadManager getRequestManager() {
            return requestManager;
        }

        /**
         * Change the component to suspend state
         */
        protected void suspend() {
            busyCount++;
        }

        /**
         * Change the component to resumed or active state
         */
        public void resume() {
            busyCount--;
        }

        /**
         * Send a request descriptor to run in a thread
         */
        public boolean sendRequest(Request task) {
            // The manager is created lazily on the first send. A null session is logged as unloading,
            // but the manager is still built, with a null session.
            if (requestManager == null) {
                //create on-demand resource
                RequestThreadManager service = null;
                MdServiceComponent supervisor = getService();
                if (supervisor != null) {
                    service = supervisor.getRequestManager();
                    if (service == null) {
                        android.util.Log.w(getLogTag(), describeRequest(null, task) + " unloading");
                    }
                }

                requestManager = new RequestThreadManager(service, null, getLogTag());
            }

            // Subclasses must override createTask to return a non-null request, because the next line
            // dereferences it.
            WorkRequest work = createTask();
            work.result = task;

            //perform the request
            busyCount++;
            if (requestManager.submit(work) <= 0) {
                busyCount--;

                android.util.Log.e(getLogTag(),
                                   describeRequest(null, task) + " fail to perform");
                // A failed submit still notifies the host through detach, as a finished operation
                // would.
                detach();
                return false;
            }

            return true;
        }

        /**
         * Create the work request for running the task in thread. Must be overridden in the derived class
         */
        protected WorkRequest createTask() {
            return null;
        }

        /**
         * Obtain the app context
         */
        public final Context getContext() {
            return context;
        }

        /**
         * @return the host service component, or null if no service
         */
        public final MdServiceComponent getService() {
            return getHostService();
        }

        /**
         * Post a request descriptor to host side component for processing in its thread
         *
         * @param task the request descriptor holding the original request/callbacks and it result value
         */
        public final void post(Request task) {
            sendToHost(task);
        }

        /**
         * Tell the component that the given callback request received
         *
         * @param req the request object being called back
         * @param result the new result for the request
         * @param data the optional dynamic data
         * @return true if oK otherwise false
         */
        public final boolean respond(Request req, Object result, Bundle data) {
            return deliver(req, result, data);
        }

        /**
         * Notify a service operation is done for a component
         */
        public final void detach() {
            notifyHost();
        }

        /**
         * Describe the request for the log, optionally appending the description to the given buffer
         *
         * @param buf the optional buffer to append to
         * @param task the request to describe
         * @return the description, empty if the request has no name
         */
        public String describeRequest(StringBuilder buf, Request task) {
            // Buf receives text only when the name is not empty. For example, the name "sync" gives
            // "[sync]".
            StringBuilder buffer = new StringBuilder();
            if (task != null) {
                String info = task.getName();
                if (info != null && info.length() > 0) {
                    buffer.append('[');
                    buffer.append(info);
                    buffer.append(']');
                    if (buf != null) {
                        buf.append(buffer.toString());
                    }
                }

            }

            return buffer.toString();
        }

        /**
         * Log a debug message prefixed by the request description
         *
         * @param task the request the message is about, may be null
         * @param message the message
         * @param detail the optional error
         */
        public void logDebug(Request task, String message, Throwable detail) {
            // A null task logs the message unchanged. For example, task "sync" with message "done"
            // logs "[sync] done".
            if (task != null) {
                StringBuilder buf = new StringBuilder();
                //base task characteristics
                describeRequest(buf, task);

                if (!TextUtils.isEmpty(message)) {
                    buf.append(' ');
                    buf.append(message);
                }

                message = buf.toString();
            }

            android.util.Log.d(logTag, message, detail);
        }

        /**
         * Check if the logging is enabled
         *
         * @return true if debug logging is enabled
         */
        public boolean isLoggingEnabled() {
            return DebugConfig.debugEnabled;
        }

        public static final boolean isVerbose() {
            return false;
        }

        private Context context;

        private MdServiceComponent getHostService() {
            if (host != null) {
                return host.service;
            }

            return null;
        }

        private void sendToHost(Request task) {
            if (task != null) {
                // Stamping the sending class and clearing peer turns this into a local request.
                // Getting it to the host uses message code 1; results use code 2.
                task.requestClass = this.getClass();
                task.peer = null;
                try {
                    host.handler.sendMessage(host.handler.obtainMessage(1, task));
                } catch (Throwable t) {
                }
            }
        }

        //copies the request through a parcel and links the copy to the original
        static Request copyResult(Request task,
                                                           String debugTag) {
            Request res = null;
            if (task != null) {
                Parcel out = null;
                try {
                    out = Parcel.obtain();
                    // The result object is not parcelled, so the copy's result stays null until the
                    // caller sets it.
                    task.writeToParcel(out, 0);
                    out.setDataPosition(0);
                    res = (Request) Request.CREATOR.createFromParcel(out);
                } catch (Throwable t) {
                    if (debugTag != null) {
                        android.util.Log.d(debugTag, "fail to createResult", t);
                    }
                }

                // The parcel is recycled even when the copy failed.
                if (out != null) {
                    try {
                        out.recycle();
                    } catch (Throwable t) {
                        if (debugTag != null) {
                            android.util.Log.w(debugTag, "fail to release", t);
                        }
                    }
                }

                // The copy links back to the original with dropped cleared, so getRequest on the copy
                // returns the original. Any failure returns null.
                if (res != null) {
                    res.peer = task;
                    res.dropped = false;
                }
            }

            return res;
        }

        //callback as a result of remote invokation
        private boolean deliver(Request task, Object result, Bundle data) {
            boolean ok = false;
            if (task != null) {
                // There are three paths: a remote uid is answered through its Messenger; a broadcast
                // cannot be answered and yields false; a local request is copied and posted to the
                // host with code 2.
                Integer uid = task.getUid();
                if (uid != null) {
                    //perform remote callback
                    if (task.replyTo != null) {
                        Message msg = Message.obtain();
                        msg.what = task.replyWhat;
                        // Only what and data reach a remote client. A non-null result object cannot be
                        // carried, so it is logged and dropped.
                        msg.setData(data);

                        if (result != null) {
                            android.util.Log.w(logTag, "drop attribute within result");
                        }

                        // The flag is set before sending so that only an exception from send clears
                        // it.
                        ok = true;
                        try {
                            task.replyTo.send(msg);
                        } catch (Throwable t) {
                            if (isLoggingEnabled()) {
                                android.util.Log.d(logTag, "client unable to receive message", t);
                            }

                            ok = false;
                        }
                    } else {
                        android.util.Log.w(logTag, "missing request descriptor");
                    }
                } else if (task.broadcast) {
                    if (isLoggingEnabled()) {
                        android.util.Log.d(logTag, "broadcast notify request can't be responded");
                    }
                } else {
                    //we need to pass the result back to host
                    Request result$ = copyResult(task, logTag);
                    if (result$ != null) {
                        result$.result = result;
                        result$.data = data;
                        try {
                            host.handler.sendMessage(host.handler.obtainMessage(2, result$));
                            ok = true;
                        } catch (Throwable t) {
                        }
                    }
                }
            }

            return ok;
        }

        long startTime;
        long totalTime;

        //the time span the operation takes (debug only)
        Long startedAt;

        /**
         * Returns the accumulated total, or 0 outside debug builds.
         */
        long trackTime(boolean starting) {
            return ServiceRequest.accumulateTime(this, starting);
        }

        private void notifyHost() {
            if (host != null) {
                host.send(this.getClass());
            }
        }

        private PendingRequest host;

        private String logTag;

        /**
         * A parcelable request descriptor exchanged between service components
         */
        public static class Request implements Parcelable {

            public Request(String name) {
                this.name = name;
            }

            Class requestClass;

            Request peer;

            int uid;
            int pid;

            Messenger replyTo;
            int replyWhat;
            int timeSpent;

            String name;

            Object result;

            /**
             * set to true when the request is dropped
             */
            boolean dropped;
            boolean broadcast;

            /**
             * optional additional data to be delivered
             */
            public Bundle data;

            /**
             * @return the identifier of the client for a remote request
             * or null if the request has a request class set
             */
            public Integer getUid() {
                // Null here marks a local request. Deliver uses it to choose between a remote reply and
                // posting to the host.
                return requestClass == null ? uid : null;
            }



            /**
             * @return The name for the request
             */
            public String getName() {
                // Never returns null.
                return name != null ? name : "";
            }

            /**
             * @return The original request, or null if this descriptor is for a dropped request
             */
            public Request getRequest() {
                return dropped ? null : peer;
            }

            /**
             * @return The result object if for result
             */
            public Object getResult() {
                return result;
            }

            /**
             * Get the dropped request
             * @return the dropped task descriptor
             */
        	public Request getDroppedRequest() {
                return dropped ? peer : null;
            }


            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel out, int flags) {
                out.writeString(name);

                // The reader resolves this name with Class.forName. If the name cannot be loaded,
                // requestClass stays null on the copy.
                out.writeString(requestClass != null ? requestClass.getName() : null);

                // Fields must be written in exactly the order the Parcel constructor reads them. Peer is
                // written recursively through its own writeToParcel.
                out.writeParcelable(peer, flags);
                out.writeInt(uid);
                out.writeInt(pid);

                out.writeParcelable(replyTo, flags);
                out.writeInt(replyWhat);
                out.writeInt(timeSpent);

                //note: the result object is not written to the parcel

                out.writeInt(this.broadcast ? 1 : 0);
                out.writeInt(this.dropped ? 1 : 0);

                out.writeBundle(this.data);
            }

            public static final Parcelable.Creator CREATOR = new RequestCreator();

            /**
             * The result field is never read, so it is always null on a copy.
             */
            Request(Parcel in) {
                name = in.readString();
                String reqClassName = in.readString();
                if (reqClassName != null && reqClassName.length() > 0) {
                    try {
                        // When loading fails, requestClass stays null, and getUid then reports the uid as
                        // if the request were remote.
                        requestClass = Class.forName(reqClassName);
                    } catch (Throwable t) {
                        //do nothing
                    }
                }

                peer = in.readParcelable(Request.class.getClassLoader());
                uid = in.readInt();
                pid = in.readInt();

                replyTo = in.readParcelable(Messenger.class.getClassLoader());
                replyWhat = in.readInt();
                timeSpent = in.readInt();

                broadcast = in.readInt() != 0;
                dropped = in.readInt() != 0;

                this.data = in.readBundle();
            }

            @Override
            public String toString() {
                StringBuilder buf = new StringBuilder();
                boolean forUs = true;
                // The output takes three forms: "Drop$<hash> for <peer>" or "Result$<hash> for <peer>"
                // when there is a class and a peer; "<class>:" followed by the short default string; or,
                // e.g., "binder/uid:10/pid:20/bt:5/" followed by the default string.
                if (requestClass != null) {
                    if (peer != null) {
                        if (dropped) {
                            buf.append("Drop$");
                        } else {
                            buf.append("Result$");
                        }

                        buf.append(Integer.toHexString(super.hashCode()));
                        buf.append(" for ");
                        buf.append(peer);
                        forUs = false;
                    } else {
                        buf.append(requestClass.getCanonicalName());
                        buf.append(':');
                    }
                } else {
                    if (replyTo != null) {
                        buf.append("binder/");
                    }

                    buf.append("uid:");
                    buf.append(uid);
                    buf.append("/pid:");
                    buf.append(pid);

                    if (timeSpent > 0) {
                        buf.append("/bt:");
                        buf.append(timeSpent);
                    }

                    buf.append('/');
                }

                if (forUs) {
                    // Object.toString gives "<class name>@<hash>". Stripping ServiceRequest's canonical
                    // name leaves, e.g., "$_ServiceComponent$Request@1a2b".
                    buf.append(ServiceRequest.stripPrefix(super.toString(), ServiceRequest.class.getCanonicalName()));
                }

                return buf.toString();
            }
        }

        /**
         * A broadcast request bound to the given component type
         */
        public static class BootUpRequest extends Request {

            BootUpRequest(String name, Class compType) {
                super(name);

                // A set requestClass makes getUid return null, so deliver takes the broadcast branch.
                this.requestClass = compType;
                this.broadcast = true;
            }

        }
    }
}
