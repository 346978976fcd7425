/*
 * Wraps an intent with a request id and a receiver type (1 activity, 2 broadcast, 3 service) and
 * delivers it. Broadcasts can go to all users through sendBroadcastAsUser, and services to a
 * chosen user through startServiceAsUser; both are reached by reflection and cached per instance,
 * with plain Context calls as the fallback. A static helper builds an intent for a component class
 * and picks the delivery from the class's type. The wrapper can also become a PendingIntent on a
 * notification. Delivery failures are reported as a returned Throwable, with null meaning success.
 * Being Parcelable, the wrapper can ride inside another intent.
 */
package com.htc.apputil2;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.FileNotFoundException;

/**
 * Wraps an intent together with the type of component that receives it.
 */
public class IntentForwarder implements Parcelable {

    /**
     * Fields are assigned before validation. A null intent fails with "intent is required";
     * otherwise a type outside 1–3 fails with a message naming that type.
     */
    public IntentForwarder(int rid, Intent i, int t) {
        requestId = rid;
        intent = i;
        receiverType = t;
        if (!isValidType()) {
            StringBuilder msg = new StringBuilder();
            if (i == null) {
                msg.append("intent is required");
            } else {
                msg.append("receiver type ").append(t).append(" not supported");
            }
            throw new IllegalArgumentException(msg.toString());
        }
    }

    /**
     * Send the intent as a broadcast.
     *
     * @param currentUserOnly Send as current user. Otherwise, try the multi-user API to send to all users first.
     * @return null if success, an exception otherwise.
     */
    public Throwable sendBroadcast(Context context, String receiverPermission, boolean currentUserOnly) {
        return sendBroadcastInternal(context, receiverPermission, currentUserOnly);
    }

    /**
     * Start the service, which will run as the specific user if the model requires.
     *
     * @param userId user to start the service as by Context.startServiceAsUser(), if available. Otherwise, it is the current user.
     * @param forwardReceiver If the startServiceAsUser() throw an SecurityException, and the userId is not the current user, broadcast an explicit intent to the forwardReceiver in current user context.
     * @return null if success, an exception otherwise.
     */
    public Throwable startService(Context context, Integer userId, Class<? extends MultiUserForwardReceiver> forwardReceiver) {
        return startServiceInternal(context, userId, forwardReceiver);
    }

    /**
     * Start the component, which will use startActivity/startService/sendBroadcast
     * according to the typeof(componentClass)
     *
     * @param action is used to setAction
     * @param arguments set as the extra
     * @return null if success, an exception otherwise.
     */
    public static Throwable startComponent(Context context, Class<?> componentClass, String action, Bundle arguments) {
        return startComponentInternal(context, componentClass, action, arguments);
    }

    /**
     * Set the pending intent of this forwarder on the notification.
     *
     * @param applyContent set the pending intent as the contentIntent.
     * @param applyDelete set the pending intent as the deleteIntent.
     * @return null if success, an exception otherwise.
     */
    public Throwable applyToNotification(Context context, Notification notification, boolean applyContent, boolean applyDelete) {
        return applyToNotificationInternal(context, notification, applyContent, applyDelete);
    }

    @Override
    public String toString() {
        // For example, type 2 with id 5 gives "type2-id5-" followed by the intent's own string
        // form.
        return new StringBuilder("type").append(receiverType).append("-id").append(requestId)
                .append('-').append(intent).toString();
    }

    private int requestId;

    private Intent intent;

    private int receiverType;

    /**
     * Reads fields in the order writeToParcel wrote them: request id, receiver type, then the
     * intent.
     */
    IntentForwarder(Parcel p) {
        requestId = p.readInt();
        receiverType = p.readInt();
        intent = p.readParcelable(Intent.class.getClassLoader());
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(requestId);
        dest.writeInt(receiverType);
        dest.writeParcelable(intent, flags);
    }

    public static final Parcelable.Creator CREATOR = new IntentForwarderCreator();

    /**
     * Types 1, 2 and 3 mean activity, broadcast and service, matching the three PendingIntent
     * factories in createPendingIntent.
     */
    private boolean isValidType() {
        boolean valid = false;
        if (intent != null) {
            switch (receiverType) {
                // activity, broadcast, service
                case 1:
                case 2:
                case 3:
                    valid = true;
                    break;

                default:
                    break;
            }
        }
        return valid;
    }

    protected int getRequestId() {
        return requestId;
    }


    /**
     * requestId becomes the PendingIntent request code, so forwarders with equal intents but
     * different ids get separate PendingIntents. A type outside 1–3 returns null.
     */
    protected PendingIntent createPendingIntent(Context context, int flags) {
        PendingIntent pi = null;
        switch (receiverType) {
            case 1:
                pi = PendingIntent.getActivity(context, requestId, intent, flags);
                break;
            case 2:
                pi = PendingIntent.getBroadcast(context, requestId, intent, flags);
                break;
            case 3:
                pi = PendingIntent.getService(context, requestId, intent, flags);
                break;
            default:
                break;
        }
        return pi;
    }

    /**
     * The UserHandle class is loaded on first use and reused for as long as the field is non-null.
     */
    private Class userHandleClass;

    private Class loadUserHandleClass(ReflectionUtil r) {
        if (userHandleClass == null)
            userHandleClass = r
                    .loadClass("android.os.UserHandle");
        return userHandleClass;
    }

    /**
     * Cached reflective handle for Context.sendBroadcastAsUser(Intent, UserHandle, String), looked
     * up on first use.
     */
    private Object sendBroadcastAsUserMethod;

    private Throwable sendBroadcastInternal(Context context, String receiverPermission,
                                            boolean currentUserOnly) {
        Throwable error = null;
        do {
            if (context == null) {
                error = new IllegalArgumentException();
                break;
            }
            if (receiverType != 2) {
                error = new UnsupportedOperationException("type " + receiverType);
                break;
            }
            // The multi-user path needs API 17 (JELLY_BEAN_MR1). It is skipped when the caller
            // asks for the current user only.
            int sdkVersion = Build.VERSION.SDK_INT;
            boolean tryUserApi = true;
            if (currentUserOnly || sdkVersion < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // do not use multi-user
                tryUserApi = false;
            }
            if (tryUserApi) {
                ReflectionUtil r = new ReflectionUtil(null, null);
                Class baseSuper = loadUserHandleClass(r);
                if (sendBroadcastAsUserMethod == null) {
                    sendBroadcastAsUserMethod = r.getExecutable("android.content.Context", "sendBroadcastAsUser", new Class[]{
                            Intent.class, baseSuper, String.class});
                }
                try {
                    // UserHandle.ALL is read as the target user. Any failure here or in the invoke
                    // is unwrapped and kept, and the plain broadcast is tried next.
                    Object ALL = ReflectionUtil.getStaticFieldValue(baseSuper, "ALL", (Object) null);
                    ReflectionUtil.invokeExecutable(sendBroadcastAsUserMethod, context, intent, ALL,
                            receiverPermission);
                    // done
                    error = null;
                    break;
                } catch (Throwable t) {
                    error = ReflectionUtil.unwrapThrowable(t);
                    // fall back to the plain broadcast
                }
            }
            // The plain broadcast is sent as the calling user. If it succeeds, it clears an
            // earlier reflective error, so the returned error is always the last failure.
            try {
                context.sendBroadcast(intent, receiverPermission);
                // done
                error = null;
            } catch (Throwable t) {
                error = t;
            }
        } while (false);

        return error;
    }

    /**
     * Cached reflective handle for a static UserHandle method taking one int. It is invoked below
     * to turn userId into the handle passed to startServiceAsUser.
     */
    private Object userHandleOfMethod;

    private Object startServiceAsUserMethod;

    private Throwable startServiceInternal(Context context, Integer userId,
                                           Class<? extends MultiUserForwardReceiver> forwardReceiverClass) {
        Throwable error = null;
        do {
            if (context == null) {
                error = new IllegalArgumentException();
                break;
            }
            if (forwardReceiverClass != null && !MultiUserForwardReceiver.class.isAssignableFrom(forwardReceiverClass)) {
                error = new IllegalArgumentException();
                break;
            }
            if (receiverType != 3) {
                error = new UnsupportedOperationException("type " + receiverType);
                break;
            }
            ComponentName cn = null;
            int sdkVersion = Build.VERSION.SDK_INT;
            boolean tryUserApi = true;
            // A null userId means no user was named, so the service is started through plain
            // startService as the current user.
            if (userId == null || sdkVersion < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // cannot use multi-user
                tryUserApi = false;
            }
            if (tryUserApi) {
                ReflectionUtil r = new ReflectionUtil(null, null);
                Class baseSuper = loadUserHandleClass(r);
                if (userHandleOfMethod == null) {
                    userHandleOfMethod = ReflectionUtil.getStaticExecutable(baseSuper, null,
                            new Class[]{int.class});
                }
                if (startServiceAsUserMethod == null) {
                    startServiceAsUserMethod = r.getExecutable("android.content.Context",
                            "startServiceAsUser", new Class[]{Intent.class, baseSuper});
                }
                try {
                    Object h = ReflectionUtil.invokeExecutable(
                            userHandleOfMethod, null, (int) userId);
                    // A null ComponentName without an exception means no matching service was
                    // found. It is reported as FileNotFoundException, the same rule the plain path
                    // applies.
                    cn = (ComponentName) ReflectionUtil.invokeExecutable(
                            startServiceAsUserMethod, context, intent, h);
                    // done
                    error = null;
                } catch (Throwable t) {
                    error = ReflectionUtil.unwrapThrowable(t);
                    cn = null;
                }
                // On a SecurityException with a forward receiver, the start is retried by
                // broadcasting to that receiver as the current user. If the current user cannot be
                // found or equals userId, the SecurityException is returned instead.
                if (error != null && error instanceof SecurityException && forwardReceiverClass != null) {
                    Integer currentUserId = null;
                    try {
                        currentUserId = new MultiUserNotifier(context).getCurrentUserId();
                    } catch (Throwable ignored) {
                        // current user stays unknown
                    }
                    // cannot forward if no way to find current user
                    // or cannot help to forward if same user
                    if (currentUserId != null && currentUserId.intValue() != userId.intValue()) {
                        // retry by receiver in current user context.
                        Intent forwardIntent = new Intent();
                        try {
                            // The receiver class is instantiated only to read its expected action.
                            // If that fails, the forward intent is sent without an action.
                            MultiUserForwardReceiver receiver = (MultiUserForwardReceiver) ReflectionUtil.instantiate(forwardReceiverClass);
                            forwardIntent.setAction(receiver.getExpectedAction());
                        } catch (Throwable t) {
                            // leave the action unset
                        }
                        forwardIntent.setPackage(context.getPackageName());
                        forwardIntent.setClass(context, forwardReceiverClass);
                        // Extras carry the target user id under "startService" and this whole
                        // forwarder under "IntentForwarder". The forward goes out as a type-2
                        // forwarder with currentUserOnly false, so it first tries UserHandle.ALL.
                        forwardIntent.putExtra("startService", (int) userId);
                        forwardIntent.putExtra("IntentForwarder", this);
                        IntentForwarder forwarder = new IntentForwarder(requestId, forwardIntent, 2);
                        error = forwarder.sendBroadcast(context, null, false);
                    }
                } else if (error == null && cn == null) {
                    error = new FileNotFoundException();
                }
                // Once the user path is taken, it always ends here. The plain startService below
                // runs only when tryUserApi is false.
                break;
            }
            try {
                cn = context.startService(intent);
                // done
                error = null;
            } catch (Throwable t) {
                error = t;
            }
            if (error == null && cn == null) {
                error = new FileNotFoundException();
            }
        } while (false);
        return error;
    }

    /**
     * Builds an explicit intent. The action is set only when non-empty and the class only when
     * given. The package comes from the "setPackage" argument, or else the caller's own package.
     * With arguments present, "setFlags" becomes the intent flags, and the whole bundle, control
     * keys included, replaces the extras.
     */
    private static Intent buildIntent(Context context, Class<?> componentClass, String action, Bundle arguments) {
        Intent intent = new Intent();
        if (!TextUtils.isEmpty(action))
            intent.setAction(action);
        String pkg = null;
        if (componentClass != null) {
            intent.setClass(context, componentClass);
        }
        if (arguments != null) {
            if (arguments.containsKey("setPackage")) {
                pkg = arguments.getString("setPackage");
            }
            // For example, {"setPackage": ""} falls back to context.getPackageName(), because an
            // empty package counts as missing.
            intent.setPackage(TextUtils.isEmpty(pkg) ? context.getPackageName() : pkg);
            if (arguments.containsKey("setFlags")) {
                intent.setFlags(arguments.getInt("setFlags"));
            }
            intent.replaceExtras(arguments);
        } else {
            intent.setPackage(context.getPackageName());
        }
        return intent;
    }

    private static Throwable startComponentInternal(final Context context, Class<?> componentClass, String action, Bundle arguments) {
        Throwable error = null;
        do {
            if (componentClass != null) {
                // The class is checked in the order activity, service, receiver. A class matching
                // none gives UnsupportedOperationException, and a null class gives
                // IllegalArgumentException.
                if (Activity.class.isAssignableFrom(componentClass)) {
                    Intent intent = buildIntent(context, componentClass, action, arguments);
                    try {
                        context.startActivity(intent);
                        error = null;
                    } catch (Throwable t) {
                        error = t;
                    }
                } else if (Service.class.isAssignableFrom(componentClass)) {
                    try {
                        // Services go through a type-3 forwarder with a null userId, which takes
                        // the plain startService path. Receivers go through a type-2 forwarder
                        // with currentUserOnly true, which skips the all-users broadcast.
                        IntentForwarder f = new IntentForwarder(0, buildIntent(context, componentClass, action, arguments), 3);
                        // NOTE: always start event service as current user
                        error = f.startService(context, null, null);
                    } catch (Throwable t) {
                        error = t;
                    }
                } else if (BroadcastReceiver.class.isAssignableFrom(componentClass)) {
                    try {
                        IntentForwarder f = new IntentForwarder(0, buildIntent(context, componentClass, action, arguments), 2);
                        error = f.sendBroadcast(context, null, true);
                    } catch (Throwable t) {
                        error = t;
                    }
                } else {
                    error = new UnsupportedOperationException(componentClass.getCanonicalName());
                }
            } else {
                error = new IllegalArgumentException();
            }
        } while (false);
        return error;
    }

    private Throwable applyToNotificationInternal(Context context, Notification notification, boolean applyContent, boolean applyDelete) {
        Throwable error = null;
        do {
            if (notification == null) {
                error = new IllegalArgumentException();
                break;
            }
            PendingIntent pi = null;
            if (applyContent || applyDelete) {
                try {
                    // FLAG_CANCEL_CURRENT cancels any matching existing PendingIntent, so the new
                    // one carries this intent's current extras. A single PendingIntent serves as
                    // both content and delete intent when both are requested.
                    pi = createPendingIntent(context, PendingIntent.FLAG_CANCEL_CURRENT);
                    error = null;
                } catch (Throwable t) {
                    error = t;
                }
            }
            // If creating the PendingIntent failed, pi is null. That null is still written to each
            // requested field, and the error is returned.
            if (applyContent) {
                notification.contentIntent = pi;
            }
            if (applyDelete) {
                notification.deleteIntent = pi;
            }
        } while (false);
        return error;
    }
}
