/*
 * Handles one-shot requests whose result is an Intent, unpacking the calls it carries and
 * resubmitting each one. A missing result triggers a restart request to the phone package. A
 * "REQUEST" action intent is expanded from its "RequestClass" name list, built by reflection, and
 * from its single "RequestParcel" extra; each decoded call is wrapped in an ItemParcel and
 * submitted. Any other action is logged as unacceptable. All work happens in postProcess, which
 * always returns false and records its duration in info.elapsedMs.
 */
package com.htc.telecomm.pco2;

import android.content.Intent;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.htc.apputil2.ApiCall;
import com.htc.apputil2.ReflectionUtil;
import com.htc.apputil2.ServiceLink;
import com.htc.apputil2.cmd.RequestInfo;
import com.htc.apputil2.cmd.ServiceBase;
import com.htc.apputil2.cmd.StartRequest;
import com.htc.telecomm.parcel.ItemParcel;

public class OnceRequestHandler extends ServiceBase {
    @Override
    public String describe() {
        return "TcScOnce";
    }

    @Override
    public boolean handles(ApiCall request) {
        // Calls with neither a result code nor a finished state are refused. Other results go to
        // the base check only when they are null or an Intent, the two shapes postProcess casts
        // and handles.
        boolean ret = false;
        if(request.getResultCode() == null && !request.isFinished())
            return ret;
        Object result = request.getResult();
        if(result == null || result instanceof Intent) {
            ret = super.handles(request);
        } else {
            if(isDebug() || isStrict()) {
                StringBuilder buffer = new StringBuilder();
                describeTo(buffer, request);
                buffer.append("unexpected request: ").append(request);
                Log.e(describe(), buffer.toString());
            }
        }
        return ret;
    }

    @Override
    public boolean canHandle(ApiCall request) {
        return true;
    }

    @Override
    public ServiceLink createScheduler() {
        TelecommClient owner = (TelecommClient) getOwner();
        return owner != null? owner.getAlternateDispatcher(): null;
    }
    
    @Override
    public boolean handleRequest(ApiCall request, RequestInfo info) {
        return true;
    }

    @Override
    public boolean postProcess(ApiCall request, RequestInfo info) {
        long start = getElapsed();

        // A null result means nothing came back, so a StartRequest with the original name and
        // timestamp is submitted to start the phone messenger again.
        Intent wrapper = (Intent) request.getResult();
        if(wrapper == null) {
            StartRequest restart = new StartRequest(request.getName());
            restart.timestamp = request.timestamp;
            restart.packageName = "com.android.phone";
            restart.action = "com.htc.telecomm.intent.MESSENGER";
            submit(restart);
            info.logBuffer.append("restart");
            info.enabled = true;
        } else if(TextUtils.equals(wrapper.getAction(), "com.htc.telecomm.intent.REQUEST")) {
            // nest stays -1 while no class list is read. After that it counts each non-empty class
            // name and each non-null parcel, including ones that failed to decode; a final count
            // of 0 or less is logged as "invalid request".
            int nest = -1;

            String[] classes = wrapper.getStringArrayExtra("RequestClass");
            if(classes != null && classes.length > 0) {
                // The wrapper's send time becomes each built call's timestamp; when it is absent
                // (0), the call keeps the outer request's timestamp instead.
                long sent = wrapper.getLongExtra("elapsedRealtime", 0);
                info.logBuffer.append("requests:");

                ReflectionUtil refl = new ReflectionUtil(null, null);
                nest = 0;
                for(String c: classes) {
                    ApiCall extra = null;
                    if(TextUtils.isEmpty(c)) {
                        info.logBuffer.append(" -");
                    } else {
                        try {
                            // Looks up a constructor taking one String for the named class and
                            // calls it with the request name. A bad name or a non-ApiCall result
                            // lands in the catch, which logs a warning and leaves extra null, so
                            // nothing is submitted for that entry.
                            extra = (ApiCall) ReflectionUtil.invokeExecutable(refl.getExecutable(c, null, new Class[]{String.class}), null, request.getName());
                            extra.timestamp = sent;
                            if(extra.timestamp == 0) {
                                extra.timestamp = request.timestamp;
                            }
                            info.logBuffer.append(' ');
                            info.logBuffer.append(extra.getClass().getCanonicalName());
                        } catch(Throwable ex) {
                            StringBuilder buffer = new StringBuilder();
                            describeTo(buffer, request);
                            buffer.append("request ").append(c).append(" corrupted: ").append(request);
                            Log.w(describe(), buffer.toString(), ex);
                            info.enabled = true;
                        }
                        ++nest;
                    }
                    if(extra != null) {
                        ItemParcel items = new ItemParcel(request.getName());
                        items.item = extra;
                        submit(items);
                    }
                }
            }

            // The array always holds exactly the one RequestParcel extra; that extra may be null
            // and is then logged as "-".
            Parcelable[] parcels = {wrapper.getParcelableExtra("RequestParcel")};
            if(parcels != null && parcels.length > 0) {
                if(nest < 0) {
                    info.logBuffer.append("requests:");
                    nest = 0;
                }
                for(Parcelable p: parcels) {
                    ApiCall extra = null;
                    if(p == null) {
                        info.logBuffer.append(" -");
                    } else {
                        try {
                            extra = ApiCall.fromParcelable(p, null);
                            info.logBuffer.append(' ');
                            info.logBuffer.append(extra.getClass().getCanonicalName());
                        } catch(Throwable ex) {
                            StringBuilder buffer = new StringBuilder();
                            describeTo(buffer, request);
                            buffer.append("request corrupted: ").append(request);
                            Log.w(describe(), buffer.toString(), ex);
                            info.enabled = true;
                        }
                        ++nest;
                    }
                    if(extra != null) {
                        ItemParcel items = new ItemParcel(request.getName());
                        items.item = extra;
                        submit(items);
                    }
                }
            }

            // Example: classes {"A", ""} with no parcel gives nest 1, so the request counts as
            // valid and strict mode logs ", request*1".
            if(nest <= 0) {
                info.logBuffer.append("invalid request");
                info.enabled = true;
            } else if(isStrict()) {
                info.logBuffer.append(", request*");
                info.logBuffer.append(nest);
            }
        } else {
            info.logBuffer.append(", unacceptable request: ");
            info.logBuffer.append(wrapper.getAction());
            info.enabled = true;
        }
        info.elapsedMs = getElapsed() - start;
        return false;
    }
}
