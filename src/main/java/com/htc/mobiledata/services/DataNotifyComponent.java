/*
 * Serves boot-up and data-setting-notify requests by giving each one a new DataNotifyTask. It also
 * supplies two static helpers that the task calls for each slot: one puts the slot's time into an
 * Intent extra, and the other appends the same value to a status text.
 */
package com.htc.mobiledata.services;

import android.content.Intent;

import com.htc.apputil.ServiceRequest;
import com.htc.apputil.WorkRequest;

public class DataNotifyComponent extends ServiceRequest._ServiceComponent
{
    @Override
    public String getLogTag()
    {
        return "MdScDataNot";
    }

	@Override
	protected Class<?>[] getRequestTypes()
	{
		return notifyRequestTypes;
	}

	@Override
    public WorkRequest createTask()
    {
		return new DataNotifyTask(this);
    }

    // local helper function to make code simple
    static void putSlotExtra(Intent target, String name, Long slotId)
    {
        // A null slot still adds the key, as a null String extra, so a receiver sees the name but
        // gets no long value under it.
        if (null != slotId)
            target.putExtra(name, slotId.longValue());
        else
            target.putExtra(name, (String)null);
    }
    /**
     * Writes a negative value as '-' followed by its magnitude, so -26 with hex set gives "-1a". A
     * null value gives a lone '-', and a null builder gets nothing.
     */
    static void appendSlotValue(StringBuilder out, Long slotId, boolean hex)
    {
        if (null != out)
        {
            if (null != slotId)
            {
                long number = slotId.longValue();
                if (number < 0)
                {
                    out.append('-');
                    number = -number;
                }
                if (hex)
                    out.append(Long.toHexString(number));
                else
                    out.append(number);
            }
            else {
                out.append('-');
            }
        }
    }

    private static final Class<?>[] notifyRequestTypes = new Class<?>[]
    {
        ServiceRequest._ServiceComponent.BootUpRequest.class,
        RqojDataSettingNotify.class,
    };
}
