package com.htc.apputil2.cmd;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;

import com.htc.apputil2.ApiCall;
import com.htc.apputil2.Operation;

/**
 * The base class to listen to receiver intents and convert to APICalls
 * requested by the IntentHandler.
 */

public class IntentReceiver extends PermissionProvider
{
    IntentHandler owner;

    /**
     * Gets the name for this client provider, used as the log tag. See {@link PermissionProvider#getComponentTag()} for details.
     *
     * @return the name.
     */

    @Override
    public String getComponentTag ()
    {
        return "PrvIntent";
    }

    /**
     * Gets the scheme to listen to.
     *
     * @return the scheme, null by default.
     */

    public String getScheme ()
    {
        return null;
    }

    /**
     * Gets the intent action to listen to.
     *
     * @return the action.
     */

    public String getAction ()
    {
        return null;
    }

    /**
     * Gets the permission restriction.
     *
     * @return the restriction, null by default.
     */

    public String getPermissionRestriction ()
    {
        return null;
    }

    /**
     * Gets the prefix passed to the created API calls.
     *
     * @return the prefix.
     */

    public String getKeyPrefix ()
    {
        return "Intn";
    }

    /**
     * Creates an API call parcelable for each of the classes.
     *
     * @param systick the systick when receiving the intent.
     * @param classes the API call classes.
     * @param extras  the extra Bundle for the API calls.
     * @return the parcelable objects
     */

    public Parcelable[] fromClasses (Long systick, Class[] classes, Bundle extras)
    {
        return IntentHandler.createFromClasses(systick, classes, extras);
    }

    public Parcelable[] fromParcelables (Long systick, ApiCall[] calls)
    {
        return IntentHandler.collectParcelables(systick, calls);
    }

    public Parcelable[] fromIntent (Long systick, Intent intent, StringBuilder trace)
    {
        return null;
    }

    public Parcelable[] fromValues (Long systick, Uri uri, ContentValues values, StringBuilder trace)
    {
        return null;
    }

    public Parcelable[] fromValuesArray (Long systick, Uri uri, ContentValues[] values, StringBuilder trace)
    {
        Parcelable[] parcels = null;

        if ((values != null) && (values.length > 0))
        {
            parcels = new Parcelable[0];

            for (int loop = 0; loop < values.length; ++loop)
            {
                Parcelable[] sub_parcels = fromValues(systick, uri, values[loop], null);

                if ((sub_parcels != null) && (sub_parcels.length > 0))
                {
                    Parcelable[] dest = new Parcelable[parcels.length + sub_parcels.length];

                    if (parcels.length > 0)
                    {
                        System.arraycopy(parcels, 0, dest, 0, parcels.length);
                    }

                    System.arraycopy(sub_parcels, 0, dest, parcels.length, sub_parcels.length);
                    parcels = dest;
                }
            }
        }

        return parcels;
    }

    /**
     * Should be overridden.
     *
     * @param identifier         receives the identifier of the forwarding target.
     * @param parameterClassName receives the key of the parameter in the forwarding extras.
     * @return the component class for the forwarding intent.
     */

    public Class resolveClass (StringBuilder identifier, StringBuilder parameterClassName)
    {
        return null;
    }

    @Override
    public String getBasePath ()
    {
        return this.owner.getBasePath();
    }

    @Override
    public String getExpectedPackage ()
    {
        return this.owner.getExpectedPackage();
    }

    /**
     * Checks inserts with the owner as queries.
     *
     * @return the owner's answer for inserts, false otherwise.
     */

    @Override
    public boolean isAllowed (CallRequest request)
    {
        return IntentHandler.dispatchQuery(this, request);
    }

    @Override
    public boolean insertAllowed (CallRequest request, ContentValues values)
    {
        request.notified = true;
        return IntentHandler.dispatchInsert(this, request, false, values, null);
    }

    @Override
    public boolean bulkInsertAllowed (CallRequest request, ContentValues[] values)
    {
        request.notified = true;
        return IntentHandler.dispatchInsert(this, request, true, null, values);
    }

    /**
     * Handles the receiver operations and passes the others to the base class.
     *
     * @param operation the operation.
     * @param args      the operation arguments.
     * @return the operation result.
     */

    @Override
    public Object invoke (Operation operation, Object... args)
    {
        return IntentHandler.readOption(this, operation, args);
    }

    Object invokeBase (Operation operation, Object... args)
    {
        return super.invoke(operation, args);
    }

    Throwable forward (Parcelable[] parcels)
    {
        return IntentHandler.forwardAll(this, parcels);
    }
}
