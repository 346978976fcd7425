/*
 * A service component that accepts enable-persist and boot-up-persist requests and also receives
 * answers to boot-state queries. It hands each of these to a new PersistRequestProcessor. It also
 * provides the number formatting used by that processor.
 */
package com.htc.mobiledata.services;

import com.htc.apputil.ServiceRequest;
import com.htc.apputil.WorkRequest;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class PersistComponent extends ServiceRequest._ServiceComponent {
    private static final Class<?>[] persistRequestTypes = {RqojEnablePersist.class, RqojBootupPersist.class};
    private static final Class<?>[] queryRequestTypes = {RqojBootStateQuery.class};
    /**
     * Single add and remove calls are synchronized through the wrapper, but iterating the list
     * still needs a manual lock on it.
     */
    private List<ServiceRequest._ServiceComponent.Request> pendingRequests;

    public PersistComponent() {
        pendingRequests = Collections.synchronizedList(new LinkedList<ServiceRequest._ServiceComponent.Request>());
    }

    @Override
    public String getLogTag() { return "MdScPersist"; }

    @Override
    protected Class<?>[] getRequestTypes() { return persistRequestTypes; }

    /**
     * Lets answers to the boot-state queries posted by the processor come back to this component.
     */
    @Override
    protected Class<?>[] getResultTypes() { return queryRequestTypes; }

    @Override
    public WorkRequest createTask() { return new PersistRequestProcessor(this); }

    @Override
    protected void onHostAttached(final Object host) {
        super.onHostAttached(host);
    }

    @Override
    protected void release() {
        super.release();
    }

    /**
     * Returns true only when it wrote '-' for a null value; it returns false for a non-null value
     * or a null builder.
     */
    private static boolean appendNumberOrDash(final StringBuilder text, final Number value) {
        boolean ok = false;
        if ((text != null) && value == null) {
            text.append('-');
            ok = true;
        }
        return ok;
    }
    /**
     * For example, -255 with hex gives "-ff", 255 without hex gives "255", and null gives "-".
     */
    static void appendLongValue(final StringBuilder text, final Long value, final boolean hex) {
        if (text != null && !appendNumberOrDash(text, value)) {
            long num = value.longValue();
            if (num < 0L) {
                text.append('-');
                num = -num;
            }
            if (hex) text.append(Long.toHexString(num));
            else text.append(num);
        }
    }
}
