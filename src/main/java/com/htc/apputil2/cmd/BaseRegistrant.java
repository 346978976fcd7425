/*
 * Serves as a permission provider that takes its base path and package from a RegistrantGroup
 * target, answers provider operations and turns received messenger parcels into registrant
 * parcelables. invoke is the entry point. PROVIDER_AUTHORITY returns the package. PROVIDER_PATHS
 * collects the non-null path pieces from the overridable hooks. MESSENGER_RECEIVED_PARCEL unpacks
 * its arguments and passes them to parseRequest. The two createRegistrants overloads build
 * parcelable arrays, from request classes or from ready requests, and stamp a timestamp on them.
 * isAllowed grants only inserts, and only when the target allows the same request as a query.
 */
package com.htc.apputil2.cmd;

import android.os.Bundle;
import android.os.Parcelable;

import com.htc.apputil2.ApiCall;
import com.htc.apputil2.Operation;
import com.htc.apputil2.ReflectionUtil;

import java.util.LinkedList;

class BaseRegistrant extends PermissionProvider
{
    /**
     * Must be set before getBasePath, getExpectedPackage or an insert check, since those
     * dereference it directly.
     */
    protected RegistrantGroup target;

    @Override
    public String getBasePath() {
        return target.getBasePath();
    }

    @Override
    public String getExpectedPackage() {
        return target.getExpectedPackage();
    }

    /**
     * Returns null here, so PROVIDER_PATHS adds no class-name entry unless a subclass supplies a
     * class.
     */
    public Class getTargetClass() {
        return null;
    }

    /**
     * Returns null here, so PROVIDER_PATHS adds no built segment; that caller always passes true
     * and a new empty list.
     */
    public String buildPathSegment(boolean forRequest, LinkedList segments) {
        return null;
    }

    public String getExtraPath() {
        return null;
    }

    /**
     * Prefix of the tag handed to each registrant constructor in createRegistrants, which appends
     * ".N." when several classes are given.
     */
    public String getRegistrantTag() {
        return "Rgstr";
    }

    @Override
    public boolean isAllowed(CallRequest request) {
        // A null operation, or any operation other than PROVIDER_INSERT, is denied.
        if(request.operation!=null) {
            switch(request.operation) {
            case PROVIDER_INSERT:
                // The insert is checked as a query against the target, and the finally block puts
                // PROVIDER_INSERT back so the caller's request is unchanged even if the target
                // throws.
                request.operation = Operation.PROVIDER_QUERY;
                try {
                    return target.isAllowed(request);
                } finally {
                    request.operation = Operation.PROVIDER_INSERT;
                }
            }
        }
        return false;
    }

    @Override
    public Object invoke(Operation op, Object... args) {
        switch(op) {
        case PROVIDER_AUTHORITY:
            return getExpectedPackage();

        case PROVIDER_PATHS:
            // Example: base path "a", target class Foo, and null segment and extra path give the
            // list [a, Foo].
            LinkedList<String> paths = new LinkedList<String>();
            if(getBasePath()!=null)
                paths.add(getBasePath());
            Class cls = getTargetClass();
            if(cls!=null)
                paths.add(cls.getSimpleName());
            LinkedList<String> cascade = new LinkedList<String>();
            String path0 = buildPathSegment(true, cascade);
            if(path0!=null)
                paths.add(path0);
            String path4 = getExtraPath();
            if(path4!=null)
                paths.add(path4);
            return paths;

        case MESSENGER_RECEIVED_PARCEL:
            // Each argument is read on its own, and a getArg failure just leaves that value null
            // instead of aborting the whole request.
            Bundle extras = null;
            try {
                extras = getArg(0, Bundle.class, args);
            } catch(Throwable e) { }

            Long time = null;
            try {
                time = getArg(1, Long.class, args);
            } catch(Throwable e) { }

            StringBuilder msg = null;
            try {
                msg = getArg(2, StringBuilder.class, args);
            } catch(Throwable e) { }
            
            return removeNulls(parseRequest(time, extras, msg));
        }
        // Every other operation is handled by PermissionProvider.
        return super.invoke(op, args);
    }

    public Parcelable[] createRegistrants(Long time, Class[] declClasses) {
        Parcelable[] results = null;
        // A null array returns null and an empty array returns an empty result.
        if((declClasses!=null) && (declClasses.length>=0)) {
            // Result slots line up with input positions, so skipped or failed classes leave null
            // entries.
            results = new Parcelable[declClasses.length];
            for(int index=0; index<declClasses.length; ++index) {
                if(declClasses[index]==null)
                    continue;
                if(!ApiCall.class.isAssignableFrom(declClasses[index])) {
                    android.util.Log.d("PrvRegistrants", "Unsupported class: " + declClasses[index].getCanonicalName());
                    continue;
                }

                // Only classes with a constructor taking a single String can be built; the tag is
                // its argument.
                Object ctor = ReflectionUtil.getStaticExecutable(declClasses[index], null, new Class[]{String.class});
                if(ctor==null) {
                    android.util.Log.e("PrvRegistrants", "Class without constructor: " + declClasses[index].getCanonicalName());
                    continue;
                }

                String tag = getRegistrantTag();
                // Example: with three classes the second is built with "Rgstr.2.", while a single
                // class gets plain "Rgstr".
                if(declClasses.length>1)
                    tag = tag + '.' + (index+1) +  '.';
                try {
                    ApiCall request = (ApiCall) ReflectionUtil.invokeExecutable(ctor, null, tag);
                    // Here a given time always replaces the new request's timestamp.
                    if(time!=null)
                        request.timestamp = time;
                    results[index] = request.toParcelable();
                } catch(Throwable e) {
                    android.util.Log.e("PrvRegistrants", "fail to create: " + declClasses[index].getCanonicalName());
                }
            }
        }
        return results;
    }

    public Parcelable[] createRegistrants(Long time, ApiCall[] requests) {
        Parcelable[] results = null;
        // Unlike the class overload, an empty array returns null.
        if((requests!=null) && (requests.length > 0)) {
            results = new Parcelable[requests.length];
            for(int index=0; index<requests.length; ++index) {
                if(requests[index]==null)
                    continue;
                if(time!=null) {
                    // Only a zero timestamp is filled, so requests that already carry a time keep
                    // it; the caller's request objects are modified in place.
                    if(requests[index].timestamp==0)
                        requests[index].timestamp = time;
                }
                results[index] = requests[index].toParcelable();
            }
        }
        return results;
    }

    /**
     * Returns null here; invoke passes the result through removeNulls.
     */
    public Parcelable[] parseRequest(Long time, Bundle extras, StringBuilder msg) { return null; }
}
