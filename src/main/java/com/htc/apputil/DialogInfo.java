/*
 * Holds one queued dialog entry: its request, sequence number, lazily loaded dialog type and
 * closing/finished flags. It renders these as a compact token for logs.
 */
package com.htc.apputil;

class DialogInfo {

    final NoActivityDialog dialog;

    DialogInfo(NoActivityDialog dialog) {
        this.dialog = dialog;
    }

    NoActivityDialog$ExtDialogRequest request;

    int seqNo;

    Integer dialogType;

    boolean closing;

    boolean finished;

    /**
     * Loads dialogType at most once, and only when a request exists. It stays 0 when the request
     * is disabled, has no params, or reading "dialogType" throws. A caught throwable is returned
     * for the caller to log; otherwise null is returned.
     */
    final Throwable loadDialogType() {
        Throwable error = null;
        if (dialogType == null && request != null) {
            dialogType = 0;
            if (request.enabled) {
                try {
                    if (request.params != null) {
                        dialogType = request.params
                                .getInt("dialogType");
                    }
                } catch (Throwable t) {
                    error = t;
                }
            }
        }
        return error;
    }

    @Override
    public String toString() {
        // Format: seqNo (or '-'), ':', then the type plus 'd' while closing or 'e' once finished,
        // then the request in parentheses. For example, seqNo 4, type 2, closing and finished
        // gives "4:2e(...)".
        StringBuilder log = new StringBuilder();
        if (seqNo > 0)
            log.append(seqNo);
        else
            log.append('-');
        log.append(':');
        if (dialogType != null) {
            log.append(dialogType);
            if (closing) {
                if (!finished) {
                    log.append('d');
                } else {
                    log.append('e');
                }
            }
        } else {
            log.append('-');
        }
        log.append('(');
        if (request != null) {
            log.append(request);
        } else { // no request means a close
            log.append("close");
        }
        return log.append(')').toString();
    }

}
