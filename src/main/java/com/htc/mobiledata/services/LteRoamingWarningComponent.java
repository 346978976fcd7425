/*
 * Service component for LTE roaming warning setting requests; each task it creates is an
 * LteRoamingWarningTask bound to it.
 */
package com.htc.mobiledata.services;

import com.htc.apputil.ServiceRequest;
import com.htc.apputil.WorkRequest;

public class LteRoamingWarningComponent extends ServiceRequest._ServiceComponent {

    private static final Class[] supportedRequests = {
        RqojLteRoamingWarningSetting.class
    };

    @Override
    public String getLogTag() {
        return "MdScLdWarn";
    }

    @Override
    protected Class[] getRequestTypes() {
        return supportedRequests;
    }

    @Override
    public WorkRequest createTask() {
        return new LteRoamingWarningTask(this);
    }

    /**
     * Returns array[i], or null when the array is null or i is past its end, so arrays of
     * different lengths can be compared bit by bit.
     */
    Boolean valueAt(final int i, final Boolean[] array) {
        return array != null && i < array.length ? array[i] : null;
    }

}
