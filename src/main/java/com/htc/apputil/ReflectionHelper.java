/*
 * Loads classes by name, either from the app's own class path or from another installed package's
 * APK, then reads or writes their fields and finds and calls their constructors and methods
 * through reflection. For a foreign package, resolveClass looks the package up through
 * PackageManager, filters it by the system flag and optional signature check set in configure, and
 * builds a DexClassLoader over its APK. That loader is cached until configure is called again. The
 * instance methods take class names and go through the loader, while the static overloads take a
 * Class directly. Class and executable lookups return null on failure; field access and invocation
 * rethrow the unwrapped underlying exception without declaring it.
 */
package com.htc.apputil;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import dalvik.system.DexClassLoader;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import lombok.SneakyThrows;

public class ReflectionHelper {

    /**
     * An empty or null pkgName makes resolveClass fall back to Class.forName on the caller's own
     * class path, so the context is then never used.
     */
    public ReflectionHelper(Context ctx, String pkgName) {
        context = ctx;
        packageName = pkgName;
    }

    /**
     * Each filter is optional: null systemOnly accepts any package, and null signaturePackage
     * skips the signature comparison. Clearing the cached loader forces the next lookup to repeat
     * the package checks with the new settings, so call this before loading classes.
     */
    public void configure(Boolean systemOnly, String signaturePackage, Boolean signatureSystemOnly) {
        this.systemOnly = systemOnly;
        this.signaturePackage = signaturePackage;
        this.signatureSystemOnly = signatureSystemOnly;
        classLoader = null; // reset
    }

    public Class loadClass(String className) {
        return resolveClass(className);
    }

    /**
     * Resolves the class through the package loader, then reads the field; pass null as what for a
     * static field. A class that cannot be resolved reaches readField as null and surfaces as an
     * IllegalArgumentException rather than a null result.
     */
    public Object getFieldValue(String className, String fieldName, Object what) {
        return readField(resolveClass(className), fieldName, isDebugEnabled() || isVerbose(), what);
    }

    /**
     * Static variant for an already resolved Class; it never logs on failure.
     */
    public static Object getFieldValue(Class clsField, String fieldName, Object what) {
        return readField(clsField, fieldName, false, what);
    }

    public void setFieldValue(String className, String fieldName, Object what, Object withWhat) {
        writeField(resolveClass(className), fieldName, isDebugEnabled() || isVerbose(), what, withWhat);
    }

    /**
     * An empty or null executableName selects a constructor instead of a method. The result is a
     * Constructor, a Method or null, and is meant to be handed to invokeExecutable.
     */
    public Object getExecutable(String className, String executableName, Class... clsParams) {
        return findExecutable(resolveClass(className), executableName, isDebugEnabled() || isVerbose(), clsParams);
    }

    public static Object getExecutable(Class clsField, String executableName, Class... clsParams) {
        return findExecutable(clsField, executableName, false, clsParams);
    }

    /**
     * For a Constructor, what is ignored and a new instance is returned; for a Method, what is the
     * receiver, or null for a static method.
     */
    public static Object invokeExecutable(Object executable, Object what, Object... withParams) {
        return performInvoke(executable, false, what, withParams);
    }

    /**
     * Lets callers strip the InvocationTargetException wrapper from exceptions they catch
     * themselves.
     */
    public static Throwable unwrapThrowable(Throwable ex) {
        return unwrapTarget(ex);
    }

    public boolean isDebugEnabled() {
        return DebugConfig.debugEnabled;
    }

    /**
     * Tri-state filter on the target package: true requires FLAG_SYSTEM, false forbids it, and
     * null accepts either.
     */
    private Boolean systemOnly;
    /**
     * Name of a second installed package whose signatures the target package must share.
     */
    private String signaturePackage;
    /**
     * Same tri-state system-flag filter as systemOnly, applied to the signaturePackage rather than
     * to the target.
     */
    private Boolean signatureSystemOnly;

    public static final boolean isVerbose() { return false; }
    private Context context;
    private String packageName;

    /**
     * Built lazily on the first foreign lookup and reused for every later class name; configure
     * resets it to null.
     */
    private DexClassLoader classLoader;

    /**
     * Never throws: every failure leaves target null, and captured exceptions are kept only for
     * the disabled diagnostic log.
     */
    private Class resolveClass(String className) {
        // diagnostic trace, disabled
        boolean chattyMode = false;

        boolean succeeded = true;
        Throwable error = null;
        long timingMs = 0;
        if (chattyMode)
            timingMs = SystemClock.elapsedRealtime();

        StringBuilder sbErr = null;
        if (chattyMode)
            sbErr = new StringBuilder();

        Class target = null;
        // An empty class name skips all loading and returns null.
        if (!TextUtils.isEmpty(className)) {
            // The do-while(false) lets each failure break straight to the logging and return step
            // without nesting every later stage.
            do {
                if (!TextUtils.isEmpty(packageName) /* valid loading? */) {
                    // Only the first call, or the first after configure, pays for the package
                    // lookup; later calls go straight to loadClass.
                    if (classLoader == null) {
                        if (context == null) {
                            succeeded = false;
                            if (sbErr != null)
                                sbErr.append(" fail on context");
                            break;
                        }

                        // try to load by DexClassLoader if not yet loaded...
                        // get PackageManager
                        PackageManager pm = null;
                        try {
                            pm = context.getPackageManager();
                        } catch (Throwable ex) {
                            error = unwrapTarget(ex);
                        }
                        if (pm == null) {
                            succeeded = false;
                            if (sbErr != null)
                                sbErr.append(" fail on PM");
                            break;
                        }
                        // get PackageInfo
                        PackageInfo packageInfo = null;
                        // Signatures are requested only when a reference package is configured,
                        // because verifySignatures ignores them when signaturePackage is null.
                        int pmFlag = (signaturePackage != null? PackageManager.GET_SIGNATURES: 0);
                        try {
                            packageInfo = pm.getPackageInfo(packageName, pmFlag);
                        } catch (Throwable ex) {
                            error = unwrapTarget(ex);
                        }
                        if (packageInfo == null) {
                            succeeded = false;
                            if (sbErr != null)
                                sbErr.append(" fail on PI");
                            break;
                        }

                        // analyze...
                        String location = null;
                        if (packageInfo.applicationInfo != null) {
                            // check if it is system only if needed
                            if (isPrebuiltMatch(packageInfo.applicationInfo, systemOnly)) {
                                // get package location
                                location = packageInfo.applicationInfo.sourceDir;
                                if (location != null) {
                                    if (isVerbose())
                                        Log.d("ReflctCls", "package location: "+location);
                                    // verify signatures
                                    if (!verifySignatures(packageInfo.signatures, pm, signaturePackage, signatureSystemOnly, null)) {
                                        // Clearing location makes the check below skip loader
                                        // creation, so a package with mismatched signatures yields
                                        // no class.
                                        location = null;
                                        succeeded = false;
                                    }
                                } else {
                                    succeeded = false;
                                    if (sbErr != null)
                                        sbErr.append(" fail on package location");
                                }
                            } else {
                                succeeded = false;
                                if (sbErr != null)
                                    sbErr.append(" fail on package ")
                                            .append(systemOnly? "non-": "")
                                            .append("prebuild");
                            }
                        } else {
                            succeeded = false;
                            if (sbErr != null)
                                sbErr.append(" fail to find package");
                        }

                        if (location != null) {
                            // get cache location
                            String cacheSpace = null;
                            try {
                                cacheSpace = context.getCacheDir().getAbsolutePath();
                            } catch (Throwable ex) {
                                error = unwrapTarget(ex);
                            }
                            // If the app cache directory is unavailable, a system-UID process
                            // gives up. Any other process uses its own package's data directory as
                            // the place to store optimized dex output.
                            if (TextUtils.isEmpty(cacheSpace)) {
                                if (android.os.Process.myUid() == android.os.Process.SYSTEM_UID) {
                                    succeeded = false;
                                    cacheSpace = null;
                                    if (sbErr != null)
                                        sbErr.append(" fail to find cache space");
                                } else {
                                    try {
                                        // This overwrites packageInfo with the caller's own
                                        // package; the target package's info is no longer needed
                                        // because location already holds its APK path.
                                        packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
                                    } catch (Throwable ex) {
                                        error = unwrapTarget(ex);
                                    }
                                    if (packageInfo != null) {
                                        if (packageInfo.applicationInfo != null)
                                            cacheSpace = packageInfo.applicationInfo.dataDir;
                                        if (!TextUtils.isEmpty(cacheSpace)) {
                                            if (isVerbose())
                                                Log.d("ReflctCls", "package space: "+cacheSpace);
                                        } else {
                                            succeeded = false;
                                            cacheSpace = null;
                                            if (sbErr != null)
                                                sbErr.append(" fail to find self space");
                                        }
                                    } else {
                                        succeeded = false;
                                        cacheSpace = null;
                                        if (sbErr != null)
                                            sbErr.append(" fail to identify self");
                                    }
                                }
                            } else {
                                if (isVerbose())
                                    Log.d("ReflctCls", "cache space: "+cacheSpace);
                            }

                            if (cacheSpace != null) {
                                // create class loader
                                try {
                                    // The parent is the system class loader rather than the app's
                                    // loader, so classes from the target APK resolve against the
                                    // platform classes and their own APK only, not against this
                                    // app's classes.
                                    classLoader = new DexClassLoader(location, cacheSpace, null, ClassLoader.getSystemClassLoader());
                                } catch (Throwable ex) {
                                    error = unwrapTarget(ex);
                                }
                                if (classLoader == null) {
                                    succeeded = false;
                                    if (sbErr != null)
                                        sbErr.append(" fail on ClassLoader");
                                    break;
                                }
                            } else {
                                // Breaking with classLoader still null means the next call repeats
                                // the whole package lookup instead of caching the failure.
                                if (!succeeded)
                                    classLoader = null;
                                break;
                            }
                        } else {
                            if (!succeeded)
                                classLoader = null;
                            break;
                        }
                    }

                    // Reached either with a freshly built loader or with the cached one from an
                    // earlier call.
                    if (classLoader != null) {
                        // load the class from the created class loader
                        try {
                            target = classLoader.loadClass(className);
                        } catch (Throwable ex) {
                            succeeded = false;
                            error = unwrapTarget(ex);
                            if (sbErr != null)
                                sbErr.append(" fail");
                            break;
                        }
                    } else {
                        // Covers the non-break paths that still end without a loader.
                        succeeded = false;
                    }
                } else {
                    // load the class directly
                    try {
                        // Used when no package name is configured: the class comes from the
                        // caller's own class path.
                        target = Class.forName(className);
                    } catch (Throwable ex) {
                        succeeded = false;
                        error = unwrapTarget(ex);
                        if (sbErr != null)
                            sbErr.append(" fail");
                        break;
                    }
                }
            } while (false);
        } else {
            succeeded = false;
        }

        // Dead while chattyMode is hard-coded false. When enabled, sbErr holds the failure
        // reasons, and elapsed time is appended only on success.
        if (chattyMode) {
            if (succeeded) {
                sbErr.append(", in ");
                sbErr.append(SystemClock.elapsedRealtime() - timingMs);
                sbErr.append("ms");
            }
            Log.d("ReflctCls", sbErr.toString(), error);
        }

        return target;
    }

    /**
     * With systemOnly null the package always matches. Example: flags containing FLAG_SYSTEM pass
     * when systemOnly is true and fail when it is false.
     */
    private boolean isPrebuiltMatch(ApplicationInfo ai, Boolean systemOnly) {
        boolean match = true;
        // check if it is system only if needed
        if (systemOnly != null) {
            if (systemOnly)
                match = ((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
            else
                match = ((ai.flags & ApplicationInfo.FLAG_SYSTEM) == 0);
        }
        return match;
    }

    /**
     * Two null arrays match, and one null array fails to match. Otherwise the lengths must be
     * equal and each non-null entry of sigX must equal some non-null entry of sigY. For example,
     * [A,B] against [B,A] matches, and [A] against [B] does not.
     */
    private boolean signaturesMatch(Signature[] sigX, Signature[] sigY) {
        boolean match = true;
        if (sigX != null || sigY != null) {
            do {
                if (sigX == null || sigY == null) {
                    match = false;
                    break;
                }
                if (sigX.length != sigY.length) {
                    match = false;
                    break;
                }
                int i, j;
                // The outer loop stops as soon as one sigX entry finds no partner, leaving match
                // false.
                for (i=0; match && i<sigX.length; i++) {
                    if (sigX[i] == null)
                        continue;
                    // match is reset before the inner search, so it becomes true again only if an
                    // equal entry is found in sigY.
                    match = false;
                    for (j=0; !match && j<sigY.length; j++) {
                        if (sigY[j] == null)
                            continue;
                        match = sigX[i].equals(sigY[j]);
                    }
                }
            } while (false);
        }
        return match;
    }

    /**
     * With no reference package the check passes outright. Otherwise the reference package must
     * exist, pass the systemOnly filter and carry signatures equivalent to sig; any lookup failure
     * yields false.
     */
    private boolean verifySignatures(Signature[] sig, PackageManager pm, String pkgName, Boolean systemOnly, StringBuilder xSbErr) {
        boolean result = false;
        if (pkgName != null) {
            PackageInfo xPi = null;
            try {
                xPi = pm.getPackageInfo(pkgName, PackageManager.GET_SIGNATURES);
            } catch (Throwable ignored) {
            }
            if (xPi != null) {
                if (xPi.applicationInfo != null) {
                    if (!isPrebuiltMatch(xPi.applicationInfo, systemOnly)) {
                        if (xSbErr != null) {
                            xSbErr.append(" fail on comparing ").append(systemOnly? "non-": "").append("prebuild");
                        }
                    } else {
                        result = signaturesMatch(sig, xPi.signatures);
                        if (!result && xSbErr != null)
                            xSbErr.append(" fail on comparing signature");
                    }
                } else if (xSbErr != null) {
                    xSbErr.append(" fail on finding comparing package");
                }
            } else if (xSbErr != null) {
                xSbErr.append(" fail on finding comparing");
            }
        } else {
            // no need to check
            result = true;
        }
        return result;
    }

    @SneakyThrows
    private static Field findField(Class clsField, String fieldName, boolean chattyMode) {
        Throwable error = null;
        Field field = null;
        try {
            field = clsField.getDeclaredField(fieldName);
        } catch (Throwable ex) {
            error = unwrapTarget(ex);
        }
        if (field == null) {
            field = clsField.getField(fieldName);
        }
        if (field != null) {
            // Marks the field accessible so private fields can be read and written.
            field.setAccessible(true);
        } else {
            if (error != null)
                throw error;
        }

        return field;
    }

    @SneakyThrows
    private static Object readField(Class clsField, String fieldName, boolean chattyMode, Object what) {
        Throwable error = null;
        Object value = null;
        if (clsField != null && fieldName != null && fieldName.length() > 0) {
            try {
                value = findField(clsField, fieldName, chattyMode).get(what);
            } catch (Throwable ex) {
                error = unwrapTarget(ex);
                if (chattyMode) {
                    Log.d("ReflctCls", "fail to get ["+fieldName+"] from "+clsField.getCanonicalName(), error);
                }
            }
        } else {
            error = new IllegalArgumentException("parameter incorrect");
        }
        if (error != null)
            throw error;

        return value;
    }

    @SneakyThrows
    private static void writeField(Class clsField, String fieldName, boolean chattyMode, Object what, Object withWhat) {
        Throwable error = null;
        if (clsField != null && fieldName != null && fieldName.length() > 0) {
            try {
                findField(clsField, fieldName, chattyMode).set(what, withWhat);
            } catch (Throwable ex) {
                error = unwrapTarget(ex);
                if (chattyMode) {
                    Log.d("ReflctCls", "fail to set ["+fieldName+"] from "+clsField.getCanonicalName(), error);
                }
            }
        } else {
            error = new IllegalArgumentException("parameter incorrect");
        }
        if (error != null)
            throw error;
    }

    /**
     * Never throws: lookup failures are swallowed and the result is null. The unwrapTarget calls
     * in the catch blocks discard their return value, so they have no effect.
     */
    private static Object findExecutable(Class clsField, String executableName, boolean chattyMode, Class... clsParams) {
        boolean success = false;
        Object executable = null;
        if (clsField != null) {
            if (TextUtils.isEmpty(executableName)) {
                // find constructor
                Constructor owner = null;
                // find in declared list
                if (!success) {
                    try {
                        // The declared lookup finds private and protected constructors on this
                        // exact class; the public lookup below is only a fallback.
                        owner = clsField.getDeclaredConstructor(clsParams);
                    } catch (Throwable ex) {
                        unwrapTarget(ex);
                    }
                    success = (owner != null);
                }
                if (!success) {
                    try {
                        owner = clsField.getConstructor(clsParams);
                    } catch (Throwable ex) {
                        unwrapTarget(ex);
                    }
                    success = (owner != null);
                }

                if (success) {
                    try {
                        // If setAccessible fails, the found constructor is dropped and null is
                        // returned.
                        owner.setAccessible(true);
                        executable = owner;
                    } catch (Throwable ex) {
                        unwrapTarget(ex);
                        success = false;
                    }
                }

                if (chattyMode && !success) {
                    Log.d("ReflctCls", "fail to get "+"new"+"(...) from "+clsField.getCanonicalName());
                }
            } else {
                // find method
                Method method = null;
                // find in declared list
                if (!success) {
                    try {
                        // Parameter types must match exactly; no overload resolution on argument
                        // values is done.
                        method = clsField.getDeclaredMethod(executableName, clsParams);
                    } catch (Throwable ex) {
                        unwrapTarget(ex);
                    }
                    success = (method != null);
                }
                if (!success) {
                    try {
                        // getMethod also searches public methods inherited from superclasses and
                        // interfaces, which getDeclaredMethod does not.
                        method = clsField.getMethod(executableName, clsParams);
                    } catch (Throwable ex) {
                        unwrapTarget(ex);
                    }
                    success = (method != null);
                }

                if (success) {
                    try {
                        method.setAccessible(true);
                        executable = method;
                    } catch (Throwable ex) {
                        unwrapTarget(ex);
                        success = false;
                    }
                }

                if (chattyMode && !success) {
                    Log.d("ReflctCls", "fail to get "+executableName+"(...) from "+clsField.getCanonicalName());
                }
            }
        } else {
            // Only logs that the class was null; the result stays null.
            if (chattyMode) {
                StringBuilder sb = new StringBuilder();
                sb.append("fail to get ");
                if (executableName != null) {
                    sb.append(executableName);
                    sb.append("(...)");
                } else {
                    sb.append((Object) null);
                }
                sb.append(" from class ");
                sb.append((Object) null);
                Log.d("ReflctCls", sb.toString());
            }
        }

        return executable;
    }

    /**
     * Returns a null or non-invocation throwable unchanged. For an InvocationTargetException it
     * prefers getCause and falls back to getTargetException, keeping the wrapper only if both are
     * null.
     */
    private static Throwable unwrapTarget(Throwable ex) {
        if (ex != null) {
            if (ex instanceof InvocationTargetException) {
                InvocationTargetException itex = (InvocationTargetException) ex;
                Throwable cause = itex.getCause();
                if (cause == null) {
                    cause = itex.getTargetException();
                }
                if (cause != null) {
                    ex = cause;
                }
            }
        }
        return ex;
    }

    @SneakyThrows
    private static Object performInvoke(Object executable, boolean chattyMode, Object what, Object... withParams) {
        Throwable error = null;
        Object result = null;
        // Anything other than a Constructor or Method, including null from a failed getExecutable,
        // ends up in the IllegalArgumentException branch below.
        if (executable != null && executable instanceof Constructor) {
            // do constructing
            try {
                result = ((Constructor) executable).newInstance(withParams);
            } catch (Throwable ex) {
                error = unwrapTarget(ex);
                if (chattyMode) {
                    Log.d("ReflctCls", "fail to new "+((Constructor) executable).getName()+"(...)");
                }
            }
        } else if (executable != null && executable instanceof Method) {
            // do invoking
            try {
                result = ((Method) executable).invoke(what, withParams);
            } catch (Throwable ex) {
                error = unwrapTarget(ex);
                if (chattyMode) {
                    Log.d("ReflctCls", "fail to run "+((Method) executable).getName()+"(...)");
                }
            }
        } else {
            error = new IllegalArgumentException("parameter incorrect");
            if (chattyMode) {
                Log.d("ReflctCls", "fail to run: "+executable);
            }
        }
        // Thrown undeclared through SneakyThrows, so a checked exception from the callee reaches
        // the caller unchanged.
        if (error != null)
            throw error;

        return result;
    }

}
