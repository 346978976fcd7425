/*
 * Permission provider for the dump path whose expected package is the host's tag. It admits a
 * request only when its operation is PROVIDER_QUERY and its count equals 1001, and once admitted
 * every query passes.
 */
package com.htc.telecomm.pco;

import com.htc.apputil2.cmd.CallRequest;
import com.htc.apputil2.cmd.PermissionProvider;

class BaseDumpProvider extends PermissionProvider {
    @Override
    public String getBasePath() {
        return "dump";
    }

    @Override
    public String getExpectedPackage() {
        return this.getHost().tag;
    }

    @Override
    public boolean isAllowed(CallRequest callRequest) {
        boolean allowed = false;
        if (callRequest.operation != null) {
            switch (callRequest.operation) {
            case PROVIDER_QUERY:
                // The null check must come first because count is unboxed for the comparison; a
                // null count is refused.
                if ((callRequest.count != null) && (callRequest.count == 1001)) {
                    allowed = true;
                }
                break;
            default:
                break;
            }
        }
        return allowed;
    }

    @Override
    public boolean queryAllowed(CallRequest callRequest,
            String[] projection,
            String selection,
            String[] selectionArgs,
            String sortOrder) {
        // No per-query filtering: any projection, selection and sort order are accepted.
        return true;
    }
}
