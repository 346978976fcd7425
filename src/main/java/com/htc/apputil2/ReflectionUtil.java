/*
 * Resolves classes by name, falling back to primitive keywords, and finds fields, constructors and
 * methods among both declared and public members, making each accessible before reading, writing,
 * invoking or instantiating. Failures are rethrown unchecked through sneakyThrow, usually after
 * InvocationTargetException is unwrapped to its cause, so callers see the original exception
 * without a throws clause. Instance methods first resolve a class name and log failures when
 * isDebug or isTraceEnabled is true; static ones take a Class and never log. Typical use is
 * getExecutable or getStaticExecutable to get a Constructor or Method (an empty name means
 * constructor), then invokeExecutable.
 */
package com.htc.apputil2;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectionUtil {
    private String packageName; private Context context;
    public ReflectionUtil(Context context, String packageName) {
        this.context = context;
        this.packageName = packageName;
    }
    // resolve class
    public Class loadClass(String clsName) {
        return resolveClass(clsName);
    }
    /**
     * Maps a primitive Class to its keyword, e.g. int.class gives "int"; other classes give
     * getName, and null gives null.
     */
    public static String typeName(Class cls) { return primitiveName(cls); }
    public Object getFieldValue(String clsName, String fieldName, Object owner) {
        // An unknown class name resolves to null, which readField turns into an
        // IllegalArgumentException.
        return readField(resolveClass(clsName), fieldName, isDebug() || isTraceEnabled(), owner);
    }
    public static Object getStaticFieldValue(Class cls, String fieldName, Object owner) {
        return readField(cls, fieldName, false, owner);
    }
    public static void setStaticFieldValue(Class cls, String fieldName, Object owner, Object value) {
        writeField(cls, fieldName, false, owner, value);
    }
    // resolve class, then find constructor (empty name) or method
    public Object getExecutable(String clsName, String mtdName, Class ... paramCls) {
        return findExecutable(resolveClass(clsName), mtdName, isDebug() || isTraceEnabled(), paramCls);
    }
    // find constructor (empty name) or method
    public static Object getStaticExecutable(Class cls, String mtdName, Class ... paramCls) {
        return findExecutable(cls, mtdName, false, paramCls);
    }
    public static Object invokeExecutable(Object mtd, Object owner, Object ... param) {
        return invokeOrNew(mtd, false, owner, param);
    }
    public static Object instantiate(Class cls) {
        return createInstance(cls);
    }
    public static Throwable unwrapThrowable(Throwable ivk) { return unwrapInvocation(ivk); }

    /**
     * isTraceEnabled is constantly false, so instance lookups log only when this returns true.
     */
    public boolean isDebug() { return FeatureFlags.ENABLED; }
    public static final boolean isTraceEnabled() { return false; }

    /**
     * These two arrays are parallel: index i of the names matches index i of the types, and both
     * lookup helpers depend on that order and equal length.
     */
    private static final String[] primitiveNames = { "byte", "short", "int", "long", "float", "double", "boolean", "char" };
    private static final Class[] primitiveTypes = { byte.class, short.class, int.class, long.class, float.class, double.class, boolean.class, char.class };

    private Class resolveClass(String clsName) {
        Class cls = null;
        Throwable tr = null;
        StringBuilder log = null; // logging disabled
        if (!TextUtils.isEmpty(clsName)) {
            try {
                // Class.forName cannot load primitive keywords such as "int", so those fall
                // through to primitiveClass.
                cls = Class.forName(clsName); tr = null;
            }
            catch (Throwable thr) {
                tr = unwrapThrowable(thr);
            }
            if (cls == null && clsName != null) {
                cls = primitiveClass(clsName);
                if (cls != null) tr = null;
            }
            if (cls == null && log != null) { log.append(" fail"); }
        }
        if (log != null) {
            if (cls != null) {
                long cd = SystemClock.elapsedRealtime() - 0;
                if (cd > 0) log.append(", in ").append(cd).append("ms");
            }
            Log.d("ReflctCls", log.toString(), tr);
        }
        return cls;
    }
    private static String primitiveName(Class cls) {
        String name = null;
        if (cls != null) {
            int i=0; while (i < primitiveTypes.length && primitiveTypes[i] != cls) { ++i; }
            // When no type matches, i ends at 8; e.g. String.class then yields "java.lang.String".
            name = (i < primitiveNames.length ? primitiveNames[i] : cls.getName() );
        }
        return name;
    }
    private Class primitiveClass(String clsName) {
        // Matching is case-sensitive: "long" stops at i=3 and gives long.class, while "Long" runs
        // to 8 and gives null.
        int i=0; while (i < primitiveNames.length && clsName != null && !clsName.equals(primitiveNames[i]) ) { ++i; }
        return i < primitiveTypes.length ? primitiveTypes[i] : null;
    }
    // find field (use getFields( ) and getDeclaredFields())
    private static Field findField(Class cls, String fieldName, boolean debug) {
        Field fld = null;
        Throwable tr = null;
        try {
            // getDeclaredField finds private fields of this class only; getField then covers
            // public fields, including inherited ones.
            try { fld = cls.getDeclaredField(fieldName); } catch (Throwable thr) { tr = unwrapThrowable(thr); }
            if (fld == null) fld = cls.getField(fieldName);
            if (fld != null) {
                // Makes non-public fields readable and writable.
                fld.setAccessible(true);
            } else if (tr != null) {
                throw tr;
            }
        } catch (Throwable thr) {
            throw sneakyThrow(thr);
        }
        return fld;
    }
    // read field (use getFields( ) and getDeclaredFields())
    private static Object readField(Class cls, String fieldName, boolean debug, Object owner) {
        Object obj = null;
        Throwable tr = null;
        if (cls != null && fieldName != null && fieldName.length() > 0) {
            try {
                Field fld = findField(cls, fieldName, debug);
                // Owner may be null for a static field; for an instance field it must be an
                // instance of cls, or the failure is rethrown.
                obj = fld.get(owner);
            } catch (Throwable thr) {
                tr = unwrapThrowable(thr);
                // Logging does not swallow the error; it is still rethrown below.
                if (debug) Log.d("ReflctCls", "fail to get ["+fieldName+"] from "+cls.getCanonicalName(), tr);
            }
        } else {
            tr = new IllegalArgumentException("parameter incorrect");
        }
        if (tr != null) {
            throw sneakyThrow(tr);
        }
        return obj;
    }
    // write field (use getFields( ) and getDeclaredFields())
    private static void writeField(Class cls, String fieldName, boolean debug, Object owner, Object value) {
        Throwable tr = null;
        if (cls != null && fieldName != null && fieldName.length() > 0) {
            try {
                Field fld = findField(cls, fieldName, debug);
                fld.set(owner, value);
            } catch (Throwable thr) {
                tr = unwrapThrowable(thr);
                if (debug) Log.d("ReflctCls", "fail to set ["+fieldName+"] from "+cls.getCanonicalName(), tr);
            }
        } else {
            tr = new IllegalArgumentException("parameter incorrect");
        }
        if (tr != null) {
            throw sneakyThrow(tr);
        }
    }
    private static Constructor findConstructor(Class cls, Class ... paramCls) {
        Constructor cst = null;
        Throwable tr = null;
        // Declared constructors are tried before public ones; tr keeps the most recent failure.
        if (cst==null) { try { cst = cls.getDeclaredConstructor(paramCls); } catch (Throwable thr) { tr = unwrapThrowable(thr); } }
        if (cst==null) { try { cst = cls.getConstructor(paramCls); } catch (Throwable thr) { tr = unwrapThrowable(thr); } }
        if (cst==null && tr!=null) { throw sneakyThrow(tr); }
        return cst;
    }
    // constructor of an inner class takes the enclosing instance as first parameter
    private static Constructor findEnclosingConstructor(Class cls, Class ... paramCls) {
        Constructor cst = null;
        Throwable tr = null;
        Class enmCls = null;
        try { enmCls = cls.getEnclosingClass(); } catch (Throwable thr) { }
        // A top-level class has no enclosing class, so nothing is searched and null is returned
        // without throwing.
        if (enmCls != null && cls != enmCls) {
            Class[] enPar;
            if (paramCls != null && paramCls.length > 0) {
                enPar = new Class[paramCls.length+1];
                // Prepends the enclosing class, e.g. Inner inside Outer with {String.class}
                // searches for (Outer, String).
                System.arraycopy(paramCls, 0, enPar, 1, paramCls.length);
            } else
                enPar = new Class[1];
            enPar[0] = enmCls;
            try { cst = findConstructor(cls, enPar); } catch (Throwable thr) { tr = thr; }
        }
        if (cst==null && tr!=null) { throw sneakyThrow(tr); }
        return cst;
    }
    // find constructor (empty name) or method from name (use getMethods( ) and getDeclaredMethods())
    private static Object findExecutable(Class cls, String mtdName, boolean debug, Class ... paramCls) {
        Object obj = null;
        if (cls != null) {
            if (TextUtils.isEmpty(mtdName)) {
                Constructor cst = null;
                Throwable tr = null;
                // Each lookup's exception is swallowed so the next fallback is tried in order.
                try { cst = findConstructor(cls, paramCls); } catch (Throwable thr) { }
                // in case of nested class
                if (cst==null) { try { cst = findEnclosingConstructor(cls, paramCls); } catch (Throwable thr) { } }
                // in case of nested class loaded by class-path
                if (cst==null && !TextUtils.equals(cls.getName(), cls.getCanonicalName())) {
                    Class secondCls = null; try { secondCls = Class.forName(cls.getCanonicalName()); } catch (Throwable thr) { }
                    if (secondCls != null) {
                        try { cst = findConstructor(secondCls, paramCls); } catch (Throwable thr) { }
                        if (cst==null) { try { cst = findEnclosingConstructor(secondCls, paramCls); } catch (Throwable thr) { } }
                    }
                    if (cst==null) { reportMissing(secondCls); }
                }
                if (cst!=null) {
                    try {
                        cst.setAccessible(true);
                        // Clearing debug on success skips the failure log below.
                        debug = false;
                    } catch (Throwable thr) {
                        tr = unwrapThrowable(thr);
                        cst = null;
                    }
                } else {
                    reportMissing(cls);
                    cst = null;
                }
                // Used only in the log message.
                mtdName = "new";
                obj = cst;
            } else {
                Method mtd = null;
                Throwable tr = null;
                if (mtd==null) {
                    // getDeclaredMethod covers non-public methods of cls itself, getMethod public
                    // inherited ones; a method that is not found leaves the result null instead of
                    // throwing.
                    try { mtd = cls.getDeclaredMethod(mtdName, paramCls); } catch (Throwable thr) { tr = unwrapThrowable(thr); }
                }
                if (mtd==null) {
                    try { mtd = cls.getMethod(mtdName, paramCls); } catch (Throwable thr) { tr = unwrapThrowable(thr); }
                }
                if (mtd!=null) {
                    try { mtd.setAccessible(true); debug = false; obj = mtd; } catch (Throwable thr) { tr = unwrapThrowable(thr); }
                }
            }
            if (debug) Log.d("ReflctCls", "fail to get "+mtdName+"(...) from "+cls.getCanonicalName());
        } else if (debug) {
            StringBuilder log = new StringBuilder();
            log.append("fail to get ").append(mtdName != null ? (mtdName+"(...)") : (Object)null);
            log.append(" from null-class");
            Log.d("ReflctCls", log.toString());
        }
        return obj;
    }
    private static Throwable unwrapInvocation(Throwable Ivk) {
        Throwable thr = null;
        // Other throwables, including null, are returned unchanged; an InvocationTargetException
        // with no cause is also returned as is.
        if (Ivk != null && Ivk instanceof InvocationTargetException) {
            thr = ((InvocationTargetException)Ivk).getCause();
            if (thr == null) thr = ((InvocationTargetException)Ivk).getTargetException();
            if (thr != null) Ivk = thr;
        }
        return Ivk;
    }
    private static Object createInstance(Class cls) {
        Object obj = null;
        Throwable tr = null;
        // A zero-argument lookup can also match an inner-class constructor taking the enclosing
        // instance; invokeOrNew then retries that with a null owner.
        Object cst = getStaticExecutable(cls, null, new Class[0]);
        if (cst != null) {
            try { obj = invokeExecutable(cst, null); } catch (Throwable thr) { tr = thr; }
        }
        if (obj == null) {
            // Class.newInstance is the fallback, but its error is reported only when the
            // constructor path produced none.
            try { obj = cls.newInstance(); } catch (Throwable thr) { if (tr==null) tr = thr; }
        }
        if (obj == null && tr != null) { throw sneakyThrow(tr); }
        return obj;
    }
    private static Object invokeOrNew(Object mtd, boolean debug, Object owner, Object ... param) {
        Object obj = null;
        Throwable tr = null;
        if (mtd!=null && mtd instanceof Constructor) {
            Throwable tr0 = null;
            try { obj = ((Constructor)mtd).newInstance(param); } catch (Throwable thr) { tr0 = unwrapInvocation(thr); }
            // IllegalArgumentException signals an argument count or type mismatch, so the call is
            // retried with owner prepended as enclosing instance, e.g. {"x"} with owner o becomes
            // {o, "x"}.
            if (tr0 instanceof IllegalArgumentException) {
                // second (no static class)
                Object[] newParam;
                if (param != null && param.length > 0) {
                    newParam = new Object[param.length+1];
                    System.arraycopy(param, 0, newParam, 1, param.length);
                } else {
                    newParam = new Object[1];
                }
                newParam[0] = owner;
                try { obj = ((Constructor)mtd).newInstance(newParam); } catch (Throwable thr) { tr = unwrapInvocation(thr); }
                // set result
                if (tr != null || obj==null) {
                    tr = tr0;
                }
            } else {
                tr = tr0;
            }
            if (tr != null && debug) Log.d("ReflctCls", "fail to new "+((Constructor)mtd).getName()+"(...)");
        } else if (mtd!=null && mtd instanceof Method) {
            // Owner may be null for static methods.
            try { obj = ((Method)mtd).invoke(owner, param); tr = null; } catch (Throwable thr) { tr = unwrapInvocation(thr); }
            if (tr != null && debug) Log.d("ReflctCls", "fail to run "+((Method)mtd).getName()+"(...)");
        } else {
            tr = new IllegalArgumentException(mtd != null ? "parameter incorrect" : "null parameter");
            if (debug) Log.d("ReflctCls", "fail to run: "+mtd);
        }
        // Checked exceptions escape unchanged because sneakyThrow hides them from the compiler.
        if (tr != null)
            throw sneakyThrow(tr);
        return obj;
    }
    /**
     * Receives a class whose constructor was not found; the body does nothing, so the caller sees
     * only a null result.
     */
    private static void reportMissing(Class cls) {

    }
    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown as is; the RuntimeException
        // return type lets callers write throw sneakyThrow(t), and the method never returns
        // normally.
        throw (T) thrown;
    }
}
