/*
 * Converts incoming intents and inserted content values into ApiCall parcelables and starts a
 * component with each parcel. The handler serves the "intent" path. On INIT it makes itself the
 * owner of each listed receiver that has an action and initializes that receiver, which then gets
 * its base path, package and insert permission through this handler. The static helpers carry the
 * receiver logic: readOption answers receiver options and turns a received intent into parcels,
 * dispatchQuery judges an insert as a query by the owner, and dispatchInsert builds parcels from
 * values and sends them with forwardAll. A receiver must get its owner through INIT before these
 * helpers can use it.
 */
package com.htc.apputil2.cmd;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.htc.apputil2.ApiCall;
import com.htc.apputil2.IntentForwarder;
import com.htc.apputil2.Operation;
import com.htc.apputil2.ReflectionUtil;

import java.util.LinkedList;

/**
 * The base class to convert incoming intents to apicalls.
 */

public class IntentHandler extends PermissionProvider
{
    @Override
    public String getBasePath ()
    {
        return "intent";
    }

    /**
     * Gets the receivers to initialize on INIT.
     *
     * @return the receivers, or null for none.
     */

    public LinkedList getReceivers ()
    {
        // Returning null makes INIT create no children, so getChildren stays null.
        return null;
    }

    /**
     * Gets the receiver instances got by calling INIT.
     *
     * @return the instances
     */

    public LinkedList getChildren ()
    {
        // Null until an INIT runs with at least one receiver; after that it holds only the
        // receivers that have an action and whose INIT did not throw.
        return this.children;
    }

    @Override
    public String getExpectedPackage ()
    {
        return null;
    }

    @Override
    public boolean isAllowed (CallRequest request)
    {
        // Denies every request made to the handler itself; receivers reach this check through
        // dispatchQuery with the operation recast as a query.
        return false;
    }

    static boolean dispatchQuery (IntentReceiver receiver, CallRequest request)
    {
        boolean xval = false;

        // A switch on a null enum would throw, so a request without an operation is simply denied.
        if (request.operation != null)
        {
            switch (request.operation)
            {
                case PROVIDER_INSERT:
                    // The owner judges an insert as if it were a query, so one query rule covers
                    // both; every other operation returns false without asking the owner.
                    request.operation = Operation.PROVIDER_QUERY;

                    try
                    {
                        // Needs receiver.owner, which only INIT sets.
                        xval = receiver.owner.isAllowed(request);
                    }
                    finally
                    {
                        // Restored in finally so the request keeps its insert operation even when
                        // the owner's check throws.
                        request.operation = Operation.PROVIDER_INSERT;
                    }
                    break;
            }
        }

        return xval;
    }

    /**
     * Handles the provider operations. On INIT, initializes the receivers given by {@link #getReceivers()}
     * that have an action and records them for {@link #getChildren()} to return.
     *
     * @param operation the operation.
     * @param args      the operation arguments.
     * @return the operation result.
     */

    @Override
    public Object invoke (Operation operation, Object... args)
    {
        try
        {
            // Cases that answer for themselves clear this flag; all other operations, including
            // INIT, also reach the base class.
            boolean callBase = true;
            Object value = null;

            switch (operation)
            {
                case PROVIDER_AUTHORITY:
                    // The authority is the expected package, which is null here, and the base
                    // class is not asked.
                    value = getExpectedPackage();
                    callBase = false;
                    break;
                case PROVIDER_PATHS:
                    LinkedList paths = new LinkedList();

                    // When the base path is null, the base class answers the paths request
                    // instead.
                    if (getBasePath() != null)
                    {
                        paths.add(getBasePath());
                        value = paths;
                        callBase = false;
                    }
                    break;
                case INIT:
                    LinkedList receivers = getReceivers();

                    if ((receivers != null) && (receivers.size() > 0))
                    {
                        // Each INIT with receivers replaces the earlier children with a fresh
                        // list.
                        this.children = new LinkedList();

                        Throwable error = null;

                        for (Object o : receivers)
                        {
                            // An element that is not an IntentReceiver throws ClassCastException
                            // here, which ends the loop and is rethrown unchanged.
                            IntentReceiver receiver = (IntentReceiver)o;
                            IntentReceiver pending = null;

                            if (receiver != null)
                            {
                                // Receivers without an action are skipped and never get an owner.
                                if (!TextUtils.isEmpty(receiver.getAction()))
                                {
                                    // The owner is set before INIT so the receiver's getBasePath,
                                    // getExpectedPackage and isAllowed can reach this handler
                                    // during and after its initialization.
                                    receiver.owner = this;

                                    try
                                    {
                                        receiver.invoke(Operation.INIT, args);
                                        pending = receiver;
                                    }
                                    catch (Throwable t)
                                    {
                                        // A failing receiver is left out of the children but does
                                        // not stop the others; only the last failure is kept.
                                        error = t;
                                    }
                                }
                            }

                            if (pending != null)
                            {
                                this.children.add(pending);
                            }
                        }

                        if (error != null)
                        {
                            // Thrown only after every receiver has been tried, so children still
                            // lists those that succeeded, and the base class INIT is skipped.
                            throw error;
                        }
                    }
                    break;
            }

            if (callBase)
            {
                value = super.invoke(operation, args);
            }

            return value;
        }
        catch (Throwable t)
        {
            // rethrow lets checked throwables pass out unchanged without wrapping them.
            throw rethrow(t);
        }
    }

    static Object readOption (IntentReceiver owner, Operation operation, Object... args)
    {
        boolean callBase = true;
        Object value = null;

        switch (operation)
        {
            case PROVIDER_AUTHORITY:
                value = owner.getExpectedPackage();
                callBase = false;
                break;
            case PROVIDER_PATHS:
                LinkedList paths = new LinkedList();

                // Paths list the base path and then the action; for example, base path "intent"
                // and action "ACT" give ["intent", "ACT"]. With no action the list is dropped and
                // the base class answers.
                if (owner.getBasePath() != null)
                {
                    paths.add(owner.getBasePath());
                }

                if (owner.getAction() != null)
                {
                    paths.add(owner.getAction());
                    value = paths;
                    callBase = false;
                }
                break;
            case RECEIVER_SCHEME:
                value = owner.getScheme();
                callBase = false;
                break;
            case RECEIVER_ACTION:
                value = owner.getAction();
                // A null action falls back to the base class's answer.
                callBase = (value == null);
                break;
            case RECEIVER_PERMISSION_RESTRICTION:
                value = owner.getPermissionRestriction();
                callBase = false;
                break;
            case RECEIVER_USER_ID:
            case RECEIVER_DATA_TYPE:
            case RECEIVER_PACKAGE:
                // These options return null without asking the base class.
                callBase = false;
                break;
            case RECEIVER_RECEIVED_INTENT:
            case MESSENGER_RECEIVED_PARCEL:
                Intent intent = null;
                Long systick = null;
                StringBuilder trace = null;

                // Each argument is read leniently: any failure leaves it null, so a missing
                // systick or trace is allowed.
                try { intent = owner.getArg(0, Intent.class, args); } catch (Throwable ignore) {}
                try { systick = owner.getArg(1, Long.class, args); } catch (Throwable ignore) {}
                try { trace = owner.getArg(2, StringBuilder.class, args); } catch (Throwable ignore) {}

                // Only the intent is required; a missing one is rejected with
                // IllegalArgumentException.
                if (intent == null)
                {
                    throw new IllegalArgumentException("Intent can't be null");
                }

                // The receiver's fromIntent builds the parcels, and its result passes through
                // removeNulls.
                value = removeNulls(owner.fromIntent(systick, intent, trace));
                callBase = false;
                break;
        }

        if (callBase)
        {
            value = owner.invokeBase(operation, args);
        }

        return value;
    }

    static boolean dispatchInsert (IntentReceiver owner, CallRequest request, boolean bulk, ContentValues value, ContentValues[] values)
    {
        boolean xval = false;

        try
        {
            // bulk selects fromValuesArray with the array; otherwise fromValues gets the single
            // value set. Both receive the request's rowId, uri and trace.
            Parcelable[] parcels = !bulk ? owner.fromValues(request.rowId, request.uri, value, request.trace) : owner.fromValuesArray(request.rowId, request.uri, values, request.trace);

            parcels = removeNulls(parcels);

            // When no parcels come back, nothing is forwarded, the result stays unchanged and
            // false is returned.
            if (parcels != null)
            {
                // The forward error is stored on the request before it is judged, so callers can
                // see it even when it is only a skip.
                request.error = owner.forward(parcels);

                if (request.error != null)
                {
                    // forwardAll returns SkipException when resolveClass yields no identifier or
                    // parameter key; that counts as allowed and still sets the result, while any
                    // other error is thrown.
                    if (request.error instanceof SkipException)
                    {
                        xval = true;
                    }
                    else
                    {
                        throw request.error;
                    }
                }

                // After a successful or skipped forward, the inserted uri becomes the call's
                // result.
                request.result = request.uri;
            }
        }
        catch (Throwable t)
        {
            throw rethrow(t);
        }

        return xval;
    }

    // children

    private LinkedList children;

    static Parcelable[] createFromClasses (Long systick, Class[] classes, Bundle extras)
    {
        Parcelable[] parcels = null;

        // A non-null empty array gives an empty parcel array; only a null array gives null.
        if ((classes != null) && (classes.length >= 0))
        {
            // Slots for skipped or failing classes stay null, so indexes still match the classes.
            parcels = new Parcelable[classes.length];

            for (int loop = 0; loop < classes.length; ++loop)
            {
                if (classes[loop] != null)
                {
                    // Only ApiCall subclasses are built; any other class is logged and skipped.
                    if (!ApiCall.class.isAssignableFrom(classes[loop]))
                    {
                        Log.d("PrvIntents", "Unsupported class: " + classes[loop].getCanonicalName());

                        continue;
                    }

                    // get constructor

                    Object executable = ReflectionUtil.getStaticExecutable(classes[loop], null, new Class[]{String.class});

                    // Without an executable taking one String, the class is logged and skipped.
                    if (executable == null)
                    {
                        Log.e("PrvIntents", "Class without constructor: " + classes[loop].getCanonicalName());
                        continue;
                    }

                    // get prefix

                    String prefix = null;

                    // The prefix comes from a fresh base IntentReceiver, so it is "Intn" whatever
                    // receiver subclass asked; any failure leaves it null.
                    try { prefix = new IntentReceiver().getKeyPrefix(); } catch (Throwable ignore) {}

                    if (classes.length > 1)
                    {
                        // With several classes each call gets a numbered prefix; for example, the
                        // second of three gets "Intn.2.".
                        prefix += "." + (loop + 1) + ".";
                    }

                    // create parcelable

                    try
                    {
                        ApiCall apicall = (ApiCall)ReflectionUtil.invokeExecutable(executable, null, prefix);

                        // A null systick keeps the call's own timestamp.
                        if (systick != null)
                        {
                            apicall.timestamp = systick.longValue();
                        }

                        // Every call built here is given the same extras object.
                        apicall.extras = extras;
                        parcels[loop] = apicall.toParcelable();
                    }
                    catch (Throwable e)
                    {
                        // Logged only; the slot stays null and the remaining classes are still
                        // built.
                        Log.e("PrvIntents", "fail to create: " + classes[loop].getCanonicalName());
                    }
                }
            }
        }

        return parcels;
    }

    static Parcelable[] collectParcelables (Long systick, ApiCall[] calls)
    {
        Parcelable[] parcels = null;

        // Null or empty input gives null, not an empty array.
        if ((calls != null) && (calls.length > 0))
        {
            parcels = new Parcelable[calls.length];

            for (int loop = 0; loop < calls.length; ++loop)
            {
                if (calls[loop] != null)
                {
                    // The systick fills only calls whose timestamp is still 0, so preset
                    // timestamps are kept.
                    if ((systick != null) && (calls[loop].timestamp == 0))
                    {
                        calls[loop].timestamp = systick.longValue();
                    }

                    // Null entries leave null slots at the same index.
                    parcels[loop] = calls[loop].toParcelable();
                }
            }
        }

        return parcels;
    }

    /**
     * Forwards the APICall parcels to the component resolved by resolveClass().
     *
     * @param owner   the receiver.
     * @param parcels the parcels.
     * @return the first failure, or null on success.
     */

    static Throwable forwardAll (IntentReceiver owner, Parcelable[] parcels)
    {
        Throwable failure = null;
        StringBuilder identifier = new StringBuilder();
        StringBuilder paramClass = new StringBuilder();
        Class componentClass = null;

        try
        {
            // resolveClass writes the target identifier and the extras key into the two builders;
            // a throw from it becomes the returned failure.
            componentClass = owner.resolveClass(identifier, paramClass);
        }
        catch (Throwable t)
        {
            failure = t;
        }

        // An empty identifier or key means there is no target, which is reported as SkipException
        // so dispatchInsert treats the insert as skipped rather than failed.
        if ((failure == null) && ((identifier.length() <= 0) || (paramClass.length() <= 0)))
        {
            failure = new SkipException();
        }

        // When resolution succeeds but there are no parcels, nothing is started and null is
        // returned.
        if ((failure == null) && (parcels != null) && (parcels.length > 0))
        {
            StringBuilder log = null;

            if (isLogEnabled())
            {
                log = new StringBuilder();
                log.append("[DEV] forward ").append(identifier.toString()).append(':');
            }

            Context context = owner.getContext();

            if (context == null)
            {
                // A receiver without a context has not been initialized; the IllegalStateException
                // is returned, not thrown.
                failure = new IllegalStateException("not INIT");
            }
            else
            {
                for (Parcelable parcel : parcels)
                {
                    Bundle extras = new Bundle();
                    // Each parcel, even a null one, gets its own start with a new Bundle keyed by
                    // the parameter name.
                    extras.putParcelable(paramClass.toString(), parcel);

                    // startComponent returns errors instead of throwing, so the loop goes on with
                    // the remaining parcels.
                    Throwable error = IntentForwarder.startComponent(context, componentClass, identifier.toString(), extras);

                    if (log != null)
                    {
                        log.append(' ');

                        if (error != null)
                        {
                            log.append("(x)");
                        }

                        if (parcel != null)
                        {
                            log.append(parcel);
                        }
                        else
                        {
                            log.append('-');
                        }
                    }

                    // Only the first error is kept, yet every parcel is still tried; for example,
                    // if A fails, B succeeds and C fails, A's error is returned and the log reads
                    // " (x)A B (x)C".
                    if ((error != null) && (failure == null))
                    {
                        failure = error;
                    }
                }
            }

            if (log != null)
            {
                Log.d(owner.getComponentTag(), log.toString());
            }
        }

        return failure;
    }

    // throws a checked throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow (Throwable thrown) throws T
    {
        // The unchecked cast to T lets any throwable escape without being declared. The
        // RuntimeException return type only lets callers write throw rethrow(t), since this method
        // never returns.
        throw (T)thrown;
    }
}
