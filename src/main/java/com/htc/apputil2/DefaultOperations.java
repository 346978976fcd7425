/*
 * A base operation handler that accepts only CONVERT_TO, whose arguments it validates and whose
 * resulting error it throws. Any other operation throws UnsupportedOperationException, and a null
 * op returns null.
 */
package com.htc.apputil2;

class DefaultOperations implements OperationHandler {

    public String getComponentTag() {
        return "ShrIntrfc";
    }

    public Object invoke(Operation op, Object ... args) {
        return dispatch(op, args);    
    }

    protected Object dispatch(Operation op, final Object ... args) {

        Object ret = null;

        if (op != null) {

            switch(op) {

                case CONVERT_TO:

                    Throwable t = ArgChecker.validateArgs(args);

                    if (t != null)  {
                        // sneakyThrow never returns; the outer throw only ends the branch, and a
                        // checked Throwable passes out undeclared.
                        throw DefaultOperations.<RuntimeException>sneakyThrow(t);
                    }

                    break;

                default:

                    throw new UnsupportedOperationException(op.name());

            }
        }
        
        return ret;
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
    
}
