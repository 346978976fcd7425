/*
 * Service component for LTE roaming data setting requests; each task it creates is an
 * LteRoamingDataTask bound to it.
 */
package com.htc.mobiledata.services;

import com.htc.apputil.ServiceRequest;
import com.htc.apputil.WorkRequest;

public class LteRoamingDataComponent extends ServiceRequest._ServiceComponent {

    private static final Class[] supportedRequests = {
        RqojLteRoamingDataSetting.class
    };

    @Override
    public String getLogTag() {
        return "MdScLdRoam";
    }

    @Override
    protected Class[] getRequestTypes() {
        return supportedRequests;
    }

    @Override
    public WorkRequest createTask() {
        return new LteRoamingDataTask(this);
    }

    /**
     * Returns array[i], or null when the array is null or i is past its end.
     */
    Boolean valueAt(final int i, final Boolean[] array) {
        return array != null && i < array.length ? array[i] : null;
    }

}
