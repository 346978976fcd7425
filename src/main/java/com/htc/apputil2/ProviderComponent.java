/*
 * Adds provider handling to the default operations: INIT stores the host and files this component
 * in a callers map under a path built from its PROVIDER_PATHS segments. getContext reads through
 * the stored host, so it is null until INIT has run with one.
 */
package com.htc.apputil2;

import android.content.Context;
import android.net.Uri;

import java.util.LinkedList;

public class ProviderComponent extends DefaultOperations {

    private ProviderHost host;

    public ProviderHost getHost() {
        return host;
    }

    public Context getContext() {
        return (host != null) ? host.getContext() : null;
    }
    
    public String getComponentTag() {
        return "PrvDatabs";
    }
    
    @Override
    public Object invoke(Operation op, Object ... args) {
        return dispatch(op, args);
    }

    /**
     * Subclasses return a path segment here; the null default leaves PROVIDER_PATHS empty.
     */
    public String getBasePath() {
        return null;
    }
    
    /**
     * INIT takes the host (argument 0) and files this component under its path in the callers
     * map (argument 1).
     * Handles PROVIDER_PATHS itself, returning an empty list when getBasePath is null and a
     * one-element list otherwise. Every other operation goes to DefaultOperations. A null op
     * returns null.
     */
    protected Object dispatch(Operation op, Object ... args) {

        Object ret = null;
        boolean valid = true;

        if (op != null) {

            switch(op) {

                case INIT:

                    host = getArg(0, ProviderHost.class, args);
                    ArrayMap callers = getArg(1, ArrayMap.class, args);
                    // Called through invoke, so subclasses can add segments; each is appended as
                    // one path segment, e.g. ["notes", "items"] gives "/notes/items".
                    LinkedList<String> segments = (LinkedList<String>)invoke(Operation.PROVIDER_PATHS);
                    if ((callers != null) && (segments != null)) {
                        Uri.Builder builder = new Uri.Builder();
                        for (String segment : segments) {
                            builder.appendPath(segment);
                        }
                        callers.put(builder.build().getPath(), this);
                    }

                    break;

                case PROVIDER_PATHS:

                    LinkedList list = new LinkedList();

                    if (getBasePath() != null) {
                        list.add(getBasePath());
                    }

                    ret = list;

                    break;

                default:

                    valid = false;

                    break;

            }

        }
        
        // Anything not handled here goes to DefaultOperations, so CONVERT_TO is still validated
        // and other operations throw.
        if (!valid) {
            ret = super.dispatch(op, args);
        }

        return ret;
    }
    
    /**
     * An unchecked cast after argAt's type check; a null cls skips that check.
     */
    public final <T> T getArg(int offset, Class<T> cls, Object ... args) {
        return (T)ArgChecker.argAt(offset, cls, args);
    }
    
}
