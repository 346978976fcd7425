/*
 * Handles one persist request for a PersistComponent and always returns null. An enable request is
 * turned into a boot-state query that carries it, and nothing is logged for it. A boot-up request
 * is only described in the log. When the boot-state answer arrives, the state is read, and if it
 * is unknown or at least 40 the original enable flag is added and logging follows verbosity;
 * otherwise nothing is logged unless an error occurred. onFinished then resumes the owner and
 * detaches it.
 */
package com.htc.mobiledata.services;

import com.htc.apputil.ServiceRequest;
import com.htc.apputil.WorkRequest;

class PersistRequestProcessor extends WorkRequest {
    final PersistComponent owner;

    PersistRequestProcessor(final PersistComponent svc) {
        super();
        this.owner = svc;
    }

    @Override
    public Object execute(final WorkRequest previous) {
        boolean logit;
        Long timestamp = null;
        ServiceRequest._ServiceComponent.Request response;
        StringBuilder builder = null;
        Throwable error = null;
        owner.getService();
        builder = new StringBuilder();
        logit = (owner.isLoggingEnabled() || ServiceRequest._ServiceComponent.isVerbose());

        if (result instanceof RqojEnablePersist) {
            RqojBootStateQuery req;
            (req = new RqojBootStateQuery(result.getName())).request = result;
            owner.post(req);
            // The null builder keeps this branch from logging.
            builder = null;

        } else if (result instanceof RqojBootupPersist) {
            builder.append("boot ").append(0);
            // " enable" is appended only when the request has neither been requested nor applied.
            if (!((RqojBootupPersist)result).persistRequested && !((RqojBootupPersist)result).persistApplied) {
                builder.append(" enable");
            }

        } else if ((response = result.getRequest()) != null) {
            if (response instanceof RqojBootStateQuery) {
                builder.append("bootSt ").append(0).append(" in ");
                try {
                    // A failed cast is kept as the error and the state is treated as unknown.
                    timestamp = (Long) result.getResult();
                } catch (Throwable err) { error = err; timestamp = null; }
                PersistComponent.appendLongValue(builder, timestamp, false);
                boolean flag = false;
                // For example, 25 is not logged, while 40 or null adds the enable flag; intValue
                // truncates the long before the comparison.
                if (timestamp == null || timestamp.intValue() >= 40) {
                    ServiceRequest._ServiceComponent.Request pointer = ((RqojBootStateQuery)response).request;
                    if (pointer != null && pointer instanceof RqojEnablePersist) {
                        builder.append(" enable:").append(((RqojEnablePersist)pointer).enabled);
                        flag = logit;
                    }
                }
                logit = flag;
            } else {
                builder.append("illegal response:").append(response);
                // Unexpected responses and requests are always logged, whatever the verbosity.
                logit = true;
            }
        } else {
            builder.append("illegal request:").append(result);
            logit = true;
        }

        if ((error != null || logit) && builder != null) owner.logDebug(result, builder.toString(), error);
        return null;
    }

    @Override
    public void onFinished(final boolean done) {
        owner.resume();
        owner.detach();
    }
}
