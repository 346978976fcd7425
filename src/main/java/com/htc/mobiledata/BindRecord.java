/*
 * One bind or unbind event for a uid/pid caller, with elapsed-time stamps, printed as a short log
 * token.
 */
package com.htc.mobiledata;

class BindRecord {
    int        pid;
    int        uid;
    Boolean    bound;
    long       bindTime;
    long       unbindTime;

    @Override
    public String    toString() {
        StringBuilder  sb = new StringBuilder();

        // Null bound (an open bind) prints '+', FALSE prints '-', and TRUE (a rebind) prints
        // nothing; e.g. bound null, uid 1000, pid 42, bindTime 0x10, unbindTime 0x40 gives
        // "+1000/42:x10+48".
        if (bound == null)
            sb.append('+');
        else if (!bound)
            sb.append('-');
        sb.append(uid);
        sb.append('/');
        sb.append(pid);
        if (bindTime != 0) {
            sb.append(":x").append(Long.toHexString(bindTime));
            if (unbindTime != 0) {
                sb.append('+').append(unbindTime - bindTime);
            } else {
                sb.append('~');
            }
        } else if (unbindTime != 0) {
            sb.append(":~x").append(Long.toHexString(unbindTime));
        }
        return  sb.toString();
    }
}
