/*
 * Service component that accepts only RqojPhoneTypeChange requests and handles each one with a
 * fresh PhoneTypeChangeTask, logging under its own tag.
 */
package com.htc.mobiledata.services;

import com.htc.apputil.ServiceRequest;
import com.htc.apputil.WorkRequest;

public class PhoneTypeComponent extends ServiceRequest._ServiceComponent {

    private static final Class[] requestClasses = new Class[]
    {
            RqojPhoneTypeChange.class,
    };

    @Override
    public String getLogTag()
    {
        return "MdScPhnTp";
    }

    @Override
    protected Class[] getRequestTypes()
    {
        return requestClasses;
    }

    @Override
    public WorkRequest createTask()
    {
        return new PhoneTypeChangeTask(this);
    }

}
