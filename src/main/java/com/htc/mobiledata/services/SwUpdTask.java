/*
 * execute reads the stored version through the owner's service, compares it with the running build
 * and writes the new text back, then onFinished resumes and detaches the owner. An error at any
 * step skips the later steps and is logged.
 */
package com.htc.mobiledata.services;

import android.os.Build;

import com.htc.apputil.ProviderStore;
import com.htc.apputil.ServiceRequest;
import com.htc.apputil.WorkRequest;
import com.htc.mobiledata.DataSettingKey;

/**
 * The software-update step: compares the running software version (API level and incremental
 * build) with the one stored in SOFTWARE_VERSION, logs an upgrade or downgrade and stores the new
 * version.
 */
class SwUpdTask extends WorkRequest {
    final SwUpdComponent owner;

    SwUpdTask(SwUpdComponent owner) {
        this.owner = owner;
    }

    @Override
    public Object execute(WorkRequest work) {
        StringBuilder log = new StringBuilder("sw");
        Throwable cause = null;
        boolean changed = false;
        MdServiceComponent ms = owner.getService();
        VersionInfo current = new VersionInfo(Build.VERSION.SDK_INT, Build.VERSION.INCREMENTAL);
        // A null service or a failed read leaves store null, so nothing is compared or written.
        StatusResult status = (ms != null) ? ms.getSetting(DataSettingKey.SOFTWARE_VERSION, owner.getLogTag()) : null;
        ProviderStore store = (status != null && status.error == null) ? status.createStatus() : null;
        if (status != null)
            cause = status.error;
        if (store != null) {
            status.evaluate(store, log, "stored");
            cause = status.error;
            String text = current.toString();
            // Only a clean read whose stored text differs from the current text leads to an
            // update.
            if (cause == null && !text.equals(status.statusText)) {
                changed = true;
                log.append(" -> ").append(text);
                try {
                    // Null means equal and true means the running build is newer; if the stored
                    // text fails to parse, the message is logged and the update still runs.
                    Boolean newer = current.compareTo(new VersionInfo(status.statusText));
                    log.append((newer == null) ? " same" : newer ? " upgrade" : " downgrade");
                } catch (Throwable t) {
                    log.append(" (").append(t.getMessage()).append(')');
                }
                status.evaluateWithLong(store, text, null, log, "update");
                cause = status.error;
            }
        }
        // Logged on an error or a change, otherwise only in logging or verbose mode.
        if (cause != null || changed || owner.isLoggingEnabled() || ServiceRequest._ServiceComponent.isVerbose())
            owner.logDebug(result, log.toString(), cause);
        return null;
    }

    @Override
    public void onFinished(boolean succeeded) {
        owner.resume();
        owner.detach();
    }
}
