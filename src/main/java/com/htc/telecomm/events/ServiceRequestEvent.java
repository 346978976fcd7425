/*
 * Handles service-request commands, but only on the URI path and only when the caller is the radio
 * uid; other callers get null. On first run, when no PHONE_INITED status is stored, it broadcasts
 * the persist-service intent and the observer and registrant base paths to the requested package,
 * then writes a date-stamped status. It answers with up to two calls: a name list parcel (first
 * run only) and a SendRequest built from the sender, receiver, action, target and timestamp in the
 * values. Failures are collected instead of thrown and logged once at the end.
 */
package com.htc.telecomm.events;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.text.TextUtils;
import android.util.Log;

import com.htc.apputil2.ApiCall;
import com.htc.apputil2.IntentForwarder;
import com.htc.apputil2.ProviderSession;
import com.htc.apputil2.cmd.DelegatingRequest;
import com.htc.apputil2.cmd.SendRequest;
import com.htc.apputil2.cmd.StatusDump;
import com.htc.telecomm.HtcDefinition;
import com.htc.telecomm.HtcDefinition.PROVIDER_FIELD_STATUS;
import com.htc.telecomm.parcel.NameListParcel;
import com.htc.telecomm.pco.UriObserverListProvider;
import com.htc.telecomm.registrant.RegistrantListEvent;

import java.util.Date;

public class ServiceRequestEvent extends BaseIntentReceiver {
    @Override
    public String getComponentTag() {
        return "TcRcSvcCmd";
    }

    @Override
    public String getAction() {
        return "com.htc.intent.action.SERVICE_REQUEST";
    }

    @Override
    public String getPermissionRestriction() {
        return "com.htc.permission.APP_PLATFORM";
    }

    @Override
    public Class[] getIntentClasses(Long timestamp, Intent intent, StringBuilder trace) {
        Class[] parcels = new Class[] {
                NameListParcel.class
        };
        return parcels;
    }

    @Override
    public ApiCall[] getUriValues(Long timestamp, Uri uri, ContentValues values, StringBuilder trace) {
        ApiCall[] apiCalls = null;
        Throwable error = null;
        String packageName = null;
        String action = null;
        String className = null;
        // The caller's uid is read before any identity clearing, so the radio check sees the real
        // sender.
        int callingId = Binder.getCallingUid();
        if (isRadioUid(callingId)) {
            StatusDump rsp = null;
            ProviderSession session = null;
            DelegatingRequest req = null;
            try {
                session = createSession();
                req = null;
                // Identity is cleared so the status read runs as this process. The restore below
                // still runs when the read throws, because the inner catch absorbs the throwable.
                long identity = Binder.clearCallingIdentity();
                try {
                    req = createStatus(session);
                    rsp = req.readStatus(PROVIDER_FIELD_STATUS.PHONE_INITED, null, null);
                } catch (Throwable e) {
                    error = e;
                }
                Binder.restoreCallingIdentity(identity);
                // Two fixed slots: slot 0 stays null when a status already exists, and slot 1
                // stays null when no package name was given.
                apiCalls = new ApiCall[2];
                packageName = getStringValue(values, "package");
                action = getStringValue(values, "action");
                // When the values carry no action, the forwarded intents reuse this receiver's own
                // action string.
                if (action == null) {
                    action = getAction();
                }
                className = getStringValue(values, "class");
                // no status stored yet: forward the persist service and the list paths, then store one
                if ((rsp == null) || (rsp.data == null)) {
                    // This intent travels as the "PersistService" extra and is addressed
                    // explicitly to the persist class inside this package.
                    Intent data = new Intent("com.htc.intent.action.SERVICE_REQUEST");
                    data.setPackage(getContext().getPackageName());
                    data.setClass(getContext(), HtcDefinition.TELECOMM_PERSIST_CLASS);
                    Intent srv = new Intent(action);
                    srv.putExtra("path", "PersistService");
                    srv.putExtra("PersistService", data);
                    // The errors returned by these three forwards are not kept, so one failed
                    // forward does not stop the others or the status write.
                    forwardIntent(packageName, className, srv);
                    sendExtraIntent(packageName, className, action, "ContentObserver", new UriObserverListProvider().getBasePath());
                    sendExtraIntent(packageName, className, action, "Registrant", new RegistrantListEvent().getBasePath());
                    NameListParcel list = new NameListParcel(getKeyPrefix());
                    apiCalls[0] = list;
                    // The status is written only if the status request was created. When the read
                    // gave no dump, a new StatusDump is filled; its data becomes the existing dump
                    // date or, failing that, the current time.
                    if (req != null) {
                        if (rsp == null) {
                            rsp = new StatusDump();
                        }
                        Date date = rsp.date;
                        if (date == null) {
                            date = new Date();
                        }
                        rsp.data = date.toString();
                        identity = Binder.clearCallingIdentity();
                        // writeStatus returns its failure instead of throwing, and that result
                        // replaces any error kept from the read.
                        error = req.writeStatus(PROVIDER_FIELD_STATUS.PHONE_INITED, rsp, null, null);
                        Binder.restoreCallingIdentity(identity);
                    }
                }
            } catch (Throwable e) {
                // If this catches before packageName is read, packageName is still null. The
                // SendRequest step below is then skipped and the method returns null or an empty
                // pair.
                error = e;
            }
            // The session is closed even after a failure, because exceptions above are caught.
            if (session != null) {
                session.close();
            }
            // A SendRequest is added only when a non-empty package name was given.
            boolean validPackage = !TextUtils.isEmpty(packageName);
            if (validPackage) {
                SendRequest local = new SendRequest(getKeyPrefix());
                Integer sender = getIntegerValue(values, "sender");
                // A missing sender or receiver falls back to 0.
                local.senderId = (sender != null) ? sender : 0;
                Integer receiver = getIntegerValue(values, "receiver");
                local.receiverId = (receiver != null) ? receiver : 0;
                local.action = action;
                local.targetPackage = packageName;
                local.targetClass2 = className;
                // Timestamp precedence is the caller's elapsedRealtime value, then the event
                // timestamp. For example, values with no elapsedRealtime and timestamp 5000 give
                // 5000; if both are null, SendRequest keeps its own default.
                Long time = getLongValue(values, "elapsedRealtime");
                if (time != null) {
                    local.timestamp = time;
                } else if (timestamp != null) {
                    local.timestamp = timestamp;
                }
                apiCalls[1] = local;
            }
            // Errors are always logged as warnings. A missing package is reported only when there
            // was no error and logging is enabled.
            if (error != null) {
                Log.w(getComponentTag(), "command fail: " + values, error);
            } else if (isLogEnabled()) {
                if (!validPackage) {
                    Log.e(getComponentTag(), "command unacceptable: " + values);
                }
            }
        }
        return apiCalls;
    }

    /**
     * Sends one path/value pair: the "path" extra names the key, and that key holds the value.
     * Returns null without sending anything when no receiver package is given.
     */
    private Throwable sendExtraIntent(String receiver, String receiverClass, String forwardedAction, String key, String value) {
        Throwable error = null;
        if (!TextUtils.isEmpty(receiver)) {
            Intent forwarded = new Intent(forwardedAction);
            forwarded.putExtra("path", key);
            forwarded.putExtra(key, value);
            error = forwardIntent(receiver, receiverClass, forwarded);
        }
        return error;
    }

    /**
     * Names a component when a class is given, otherwise only the package. A null intent or empty
     * package returns an IllegalArgumentException instead of throwing it. A forwarder construction
     * failure is returned and nothing is sent; exceptions from sendBroadcast itself reach the
     * caller.
     */
    private Throwable forwardIntent(String receiver, String receiverClass, Intent forwarded) {
        IntentForwarder fwd = null;
        Throwable error = null;
        if ((forwarded == null) || TextUtils.isEmpty(receiver)) {
            error = new IllegalArgumentException();
        }
        else {
            if (!TextUtils.isEmpty(receiverClass)) {
                forwarded.setClassName(receiver, receiverClass);
            }
            else {
                forwarded.setPackage(receiver);
            }
            try {
                fwd = new IntentForwarder(0, forwarded, 2);
            } catch (Throwable e) {
                error = e;
            }
            if (fwd != null) {
                fwd.sendBroadcast(getContext(), null, false);
            }
        }
        return error;
    }
}
