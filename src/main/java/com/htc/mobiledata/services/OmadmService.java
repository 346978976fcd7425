/*
 * Handles boot-up and OMADM customization update requests by creating a new OmadmSyncTask for each
 * run. It also holds the two SettingSync helpers that the task creates on first use and reuses on
 * later runs.
 */
package com.htc.mobiledata.services;

import com.htc.apputil.ServiceRequest;
import com.htc.apputil.WorkRequest;

public class OmadmService extends ServiceRequest._ServiceComponent {

    public static final String LOG_TAG = "MdScOMADM";
    private static final Class[] requestClasses = {
            ServiceRequest._ServiceComponent.BootUpRequest.class, RqojUpdateOmadmCustomization.class
    };

    @Override
    public String getLogTag() {
        return LOG_TAG;
    }

    @Override
    protected Class[] getRequestTypes() {
        return requestClasses;
    }

    @Override
    public WorkRequest createTask() {
        return new OmadmSyncTask(this);
    }

    /**
     * Compares two boxed longs by value; two nulls are equal and one null is unequal, so (5, 5) is
     * true, (null, 5) is false and (null, null) is true.
     */
    static boolean longsEqual(Long x, Long y){
        boolean ret = true;
        if(x != null)  {
            if(y != null){
                ret = (x.longValue() == y.longValue());
            }else{
                ret = false;
            }
        }else {
            ret = (y == null);
        }
        return ret;
    }

    /**
     * Stays null until OmadmSyncTask builds it, and stays null if that construction throws, so the
     * task tries again next run.
     */
    SettingSync settingHelper;
    SettingSync guardHelper;
}
