package com.htc.apputil2;

import java.util.LinkedList;

public class DatabaseProvider extends DefaultOperations {
    
    public String getName3() {
        return "PrvDatabs";
    }
    
    @Override
    public Object invoke(Operation op, Object ... args) {
        return dispatch(op, args);
    }

    public String getBasePath() {
        return null;
    }
    
    /**
     * Handles PROVIDER_PATHS itself, returning an empty list when getBasePath is null and a
     * one-element list otherwise. Every other operation goes to DefaultOperations. A null op
     * returns null.
     */
    protected Object dispatch(Operation op, Object ... args) {

        Object ret = null;
        boolean valid = true;

        if (op != null) {

            switch(op) {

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
        
        if (!valid) {
            ret = super.dispatch(op, args);
        }

        return ret;
    }
    
    /**
     * Applies the same checks as ArgChecker.argAt.
     */
    public final Object getArg(int offset, Class cls, Object ... args) {
        return ArgChecker.argAt(offset, cls, args);
    }
    
}
