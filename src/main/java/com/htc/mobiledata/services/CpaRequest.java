/*
 * Models a named CPA request as an ordered list of CpaParam entries. It offers linear lookups of a
 * parameter by key, and of a request by name within a list. toString gives a one-line summary for
 * requests named cpaReq and falls back to Object's form for any other name.
 */
package com.htc.mobiledata.services;

import android.os.SystemClock;
import android.text.TextUtils;

import java.util.LinkedList;

class CpaRequest {

    String name;
    LinkedList params;

    CpaRequest(final String name) {
        this.name = name;
        params = new LinkedList();
    }

    /**
     * Returns the first param whose key matches, or null. TextUtils.equals treats two nulls as
     * equal, so a null key finds a param whose key is null. The loop condition stops at the first
     * hit.
     */
    final CpaParam findParam(final String key) {
        CpaParam result = null;
        if (params != null) {
            for (int i = 0; result == null && i < params.size(); ++i) {
                final CpaParam param = (CpaParam) params.get(i);
                if (param != null && TextUtils.equals(param.key, key)) {
                    result = param;
                }
            }
        }
        return result;
    }

    /**
     * Returns null both when no param matches and when the matching param has a null value.
     */
    final String getValue(final String key) {
        final CpaParam param = findParam(key);
        return param != null ? param.value : null;
    }

    /**
     * Uses the same first-match search as findParam, but over requests by name. Null entries are
     * skipped.
     */
    static CpaRequest findRequest(final LinkedList requestList, final String name) {
        CpaRequest result = null;
        if (requestList != null) {
            for (int i = 0; result == null && i < requestList.size(); ++i) {
                final CpaRequest req = (CpaRequest) requestList.get(i);
                if (req != null && TextUtils.equals(name, req.name)) {
                    result = req;
                }
            }
        }
        return result;
    }

    /**
     * Example: mode=start, authtype set, reqSeqNo=3, PACKAGE=com.a, PID=100, UID=10001 and a
     * reqTime 250 ms before now give [start] ... 3th from com.a:100/10001 250ms ago.
     */
    public String toString() {
        String outp = null;
        if (TextUtils.equals(name, "cpaReq")) {
            final StringBuilder sb = new StringBuilder();
            CpaParam param;
            param = findParam("mode");
            if (param != null && param.value != null) {
                sb.append('[').append(param.value).append("] ");
            }
            param = findParam("authtype");
            if (param != null && param.value != null) {
                // The auth type value itself is never printed; only a placeholder appears.
                sb.append("... ");
            }
            param = findParam("reqSeqNo");
            if (param != null && param.value != null) {
                sb.append(param.value).append("th ");
            }
            boolean validProcessId = false;
            final CpaParam uid = findParam("UID");
            final CpaParam pid = findParam("PID");
            final CpaParam pkgName = findParam("PACKAGE");
            if ((pkgName != null && pkgName.value != null)
                    || (pid != null && pid.value != null)
                    || (uid != null && uid.value != null)) {
                validProcessId = true;
            }
            if (validProcessId) {
                sb.append("from ");
                if (pkgName != null && pkgName.value != null) {
                    sb.append(pkgName.value).append(':');
                }
                if (pid != null) {
                    sb.append(pid.value);
                }
                sb.append('/');
                if (uid != null) {
                    sb.append(uid.value);
                }
            }
            param = findParam("reqTime");
            if (param != null && param.value != null) {
                // reqTime is read as SystemClock.elapsedRealtime milliseconds. A value that does
                // not parse as a long is left out of the text.
                Long reqTime = null;
                try {
                    reqTime = Long.valueOf(param.value);
                } catch (final Throwable ex) {
                    reqTime = null;
                }
                if (reqTime != null) {
                    sb.append(' ').append(SystemClock.elapsedRealtime() - reqTime.longValue())
                            .append("ms ago");
                }
            }
            outp = sb.toString();
        } else {
            outp = super.toString();
        }
        return outp;
    }

}
