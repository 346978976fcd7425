/*
 * Builds a content URI from the request's path and the "authority" in its bundle, then notifies
 * that URI's observers. It goes through the service's per-user helper when there is one, and
 * through the context's content resolver otherwise. A new task is created for each request; when
 * the task finishes it resumes the component and detaches.
 */
package com.htc.mobiledata.services;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.htc.apputil.MultiUserHelper;
import com.htc.apputil.ServiceRequest;
import com.htc.apputil.WorkRequest;

/**
 * Relays a provider's change notice (RqojContentProviderUpdate, event 25: a path with the
 * provider's "authority" and "time") to the observers of that content URI.
 */
public class ProviderUpdateComponent extends ServiceRequest._ServiceComponent {
    private static final Class[] requestClasses = {RqojContentProviderUpdate.class};

    @Override
    public String getLogTag() {
        return "MdScPrvUpd";
    }

    @Override
    protected Class[] getRequestTypes() {
        return requestClasses;
    }

    @Override
    public WorkRequest createTask() {
        return new WorkRequest() {
            @Override
            public Object execute(WorkRequest work) {
                String path = ((RqojContentProviderUpdate) result).providerUri;
                Bundle data = result.data;
                String authority = (data != null) ? data.getString("authority") : null;
                Throwable cause = null;
                Uri uri = null;
                if (!TextUtils.isEmpty(authority) && !TextUtils.isEmpty(path)) {
                    uri = new Uri.Builder().scheme("content").authority(authority).path(path).build();
                    MdServiceComponent ms = getService();
                    MultiUserHelper prefs = (ms != null) ? ms.getPrefs() : null;
                    // The helper's result is kept as the cause and forces the log below; the
                    // resolver fallback gives no result.
                    if (prefs != null)
                        cause = prefs.notifyChange(uri);
                    else
                        getContext().getContentResolver().notifyChange(uri, null);
                }
                // A failure is always logged; otherwise the notice is logged only when logging or
                // verbose mode is on.
                if (cause != null || isLoggingEnabled() || isVerbose())
                    logDebug(result, "notify " + ((uri != null) ? uri : path), cause);
                return null;
            }

            @Override
            public void onFinished(boolean succeeded) {
                // The succeeded flag is ignored, so the component is resumed and the task detached
                // after every run.
                resume();
                detach();
            }
        };
    }
}
