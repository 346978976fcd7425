/*
 * Wraps one status-table field for a hosted component. The constructor gets the field's
 * RequestState from the owner's TelecommClient, tagged with the owner's describe() name, and reads
 * it once. currentVersion returns that cached text, and setValue writes through to the store.
 */
package com.htc.telecomm.pco2;

import com.htc.apputil2.cmd.RequestInfo;
import com.htc.apputil2.cmd.ServiceBase;

/**
 * A component's cached copy of one status field: read once when made, written through on change.
 */
public class ReportTask {
    private final RequestState state;

    public ReportTask(ServiceBase owner, Enum field, RequestInfo info) {
        state = ((TelecommClient) owner.getOwner()).createRequest(field, owner.describe());
        if (state.error == null)
            state.read(info == null ? null : info.logBuffer, " " + field.name());
        if (state.error != null && info != null)
            info.error = state.error;
    }

    public String currentVersion() {
        return state.value;
    }

    public void setValue(String value, RequestInfo info) {
        // No time or offset is passed, so the cached date and offset become null; a null value
        // deletes the row, and a failed write copies its error into info.
        if (!state.write(value, null, null, info == null ? null : info.logBuffer, " " + state.field.name()) && info != null)
            info.error = state.error;
    }
}
