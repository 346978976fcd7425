/*
 * Checks positional arguments of variadic calls: argAt fetches one argument by index and type, and
 * validateArgs uses it on a conversion request made of a target class and a value.
 */
package com.htc.apputil2;

public class ArgChecker {
    
    static Object argAt(int offset, Class cls, Object args[]) {
        
        Object obj = null;

        if(offset < 0) {
            throw new IllegalArgumentException("incorrect parameters");
        } else if((args != null) && (args.length > offset)) {
            obj = args[offset];
            // A null element or a null cls passes; only a non-null value of another type is
            // rejected.
            if((obj != null) && (cls != null) && (!cls.isInstance(obj))) {
                throw new IllegalArgumentException("unacceptable parameter");
            }
        }

        return obj;
    }
    
    static Throwable validateArgs(Object args[]) {

        Object obj = null;
        Throwable err = null;
        Class cls = null;

        try {
            cls = (Class)argAt(0, Class.class, args);
            obj = argAt(1, null, args);
        } catch(Throwable t) {
            err = t;
        }

        // Any value at index 1 yields an error that replaces a lookup failure; with no value, the
        // result is that failure or null.
        if(obj != null) {
            err = new IllegalArgumentException(
                      obj.getClass() + " can't convert to " + 
                      ((cls != null) ? cls.getSimpleName() : null));
        }

        return err;
    }

}
