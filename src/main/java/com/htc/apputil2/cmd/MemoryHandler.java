/*
 * Serves the "memory" path and turns a received Bundle into ApiCall parcelables. invoke answers
 * the authority and paths requests itself. On MESSENGER_RECEIVED_PARCEL it reads the bundle,
 * systick and trace arguments and calls fromBundle, which loads each listed class by name and
 * builds it through its one-String executable with the "Mem" prefix. All other operations go to
 * the base class.
 */
package com.htc.apputil2.cmd;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;

import com.htc.apputil2.ApiCall;
import com.htc.apputil2.Operation;
import com.htc.apputil2.ReflectionUtil;

import java.util.LinkedList;

public class MemoryHandler extends PermissionProvider
{
    /**
     * Creates the API call parcelables whose classes are listed in the bundle.
     */

    public Parcelable[] fromBundle (Long systick, Bundle extra, StringBuilder trace)
    {
        Parcelable[] parcels = null;

        // The "Bundle" int array lists keys, and each key's decimal text names the entry holding a
        // class name; for example, key 3 reads the string stored under "3". A missing array gives
        // null, and a null extra throws NullPointerException here.
        int[] keys = extra.getIntArray("Bundle");

        if (keys != null)
        {
            ReflectionUtil reflection = new ReflectionUtil(null, null);

            // One slot per key; a slot stays null when its class does not load, is not an ApiCall,
            // lacks the executable or fails to build.
            parcels = new Parcelable[keys.length];

            for (int loop = 0; loop < keys.length; loop++)
            {
                Class clazz = reflection.loadClass(extra.getString(Integer.toString(keys[loop])));

                if ((clazz != null) && ApiCall.class.isAssignableFrom(clazz))
                {
                    // get constructor

                    Object executable = ReflectionUtil.getStaticExecutable(clazz, null, new Class[]{String.class});

                    if (executable != null)
                    {
                        try
                        {
                            // Every call gets the "Mem" prefix and the whole incoming bundle as
                            // its extras.
                            ApiCall apiCall = (ApiCall)ReflectionUtil.invokeExecutable(executable, null, "Mem");

                            apiCall.extras = extra;
                            parcels[loop] = apiCall.toParcelable();
                        }
                        catch (Throwable e)
                        {
                            Log.e("PrvMemStore", "fail to create: " + clazz.getCanonicalName());
                        }
                    }
                }
            }
        }

        return parcels;
    }

    @Override
    public String getBasePath ()
    {
        return "memory";
    }

    @Override
    public String getExpectedPackage ()
    {
        return null;
    }

    @Override
    public boolean isAllowed (CallRequest request)
    {
        // Every request is denied here.
        return false;
    }

    @Override
    public Object invoke (Operation operation, Object... args)
    {
        boolean callBase = true;
        Object value = null;

        switch (operation)
        {
            case PROVIDER_AUTHORITY:
                value = getExpectedPackage();
                callBase = false;
                break;
            case PROVIDER_PATHS:
                LinkedList paths = new LinkedList();

                if (getBasePath() != null)
                {
                    paths.add(getBasePath());
                    value = paths;
                    callBase = false;
                }
                break;
            case MESSENGER_RECEIVED_PARCEL:
                Bundle execute = null;
                Long systick = null;
                StringBuilder trace = null;

                // Arguments are read leniently: a missing bundle leaves execute null, and
                // fromBundle then throws NullPointerException.
                try { execute = getArg(0, Bundle.class, args); } catch (Throwable ignore) {}
                try { systick = getArg(1, Long.class, args); } catch (Throwable ignore) {}
                try { trace = getArg(2, StringBuilder.class, args); } catch (Throwable ignore) {}

                // The parcels from fromBundle pass through removeNulls before being returned.
                value = removeNulls(fromBundle(systick, execute, trace));
                callBase = false;
                break;
        }

        if (callBase)
        {
            // Other operations, and paths requests when the base path is null, go to the base
            // class.
            value = super.invoke(operation, args);
        }

        return value;
    }

}
