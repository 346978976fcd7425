/*
 * Request carrying the latest received message id for acknowledgement.
 */
package com.htc.apputil2.cmd;

import com.htc.apputil2.ApiCall;

class AckRequest extends ApiCall {
    int seqNo;
    AckRequest(String strand) {
        super(strand);
    }
}
