/*
 * Service component whose request list and task factory route roaming-related requests to
 * RoamingStateTask, and which offers a compact formatter for nullable flags.
 */
package com.htc.mobiledata.services;

import com.htc.apputil.ServiceRequest;
import com.htc.apputil.WorkRequest;

/**
 * Roaming UI component. It accepts the five listed request types and runs each through a new
 * RoamingStateTask.
 */
public class RoamingUiComponent extends ServiceRequest._ServiceComponent {


    private static final Class[] requestClasses = new Class[]
    {
            RqojServiceStateUpdate.class,
            RqojPerTripRoamingWarningResult.class,
            RqojMobileSettingChanged.class,
            RqojCdmaEriUpdate.class,
            RqojPerTripRoamingChanged.class
    };

    @Override
    public String getLogTag()
    {
        return "MdScRoamUi";
    }

    @Override
    protected Class[] getRequestTypes()
    {
        return requestClasses;
    }

    @Override
    public WorkRequest createTask()
    {
        return new RoamingStateTask(this);
    }

    /**
     * Writes one character per flag: '1' for true, '0' for false and '-' for null. For example,
     * true, null and false give "1-0".
     */
    static void appendTriState(StringBuilder dest, Boolean value)
    {
        if (value != null)
            dest.append(value ? '1' : '0');
        else
            dest.append('-');
    }

}
