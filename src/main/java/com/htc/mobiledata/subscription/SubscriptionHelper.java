/*
 * Finds the getter and setter methods at run time, choosing by the given SDK level and falling
 * back to older method names when newer ones are absent. The class and the methods found are
 * cached in fields per instance, but a lookup that returned null is stored as null and so is
 * retried on the next call. Failures surface as UnsupportedOperationException, or, for the setter,
 * as the exception thrown by the target method.
 */
package com.htc.mobiledata.subscription;

import android.content.Context;

import com.htc.apputil.ReflectionHelper;

/**
 * Reaches the default data subscription of SubscriptionManager through reflection.
 */
public class SubscriptionHelper {

    private Context context;
    private int sdkVersion;
    private ReflectionHelper reflector = new ReflectionHelper(null, null);
    private Class subscriptionManagerClass;
    private Object getDefaultSubIdMethod;
    private Object getDefaultSubIdLegacyMethod;
    private Object setDefaultSubIdMethod;
    private Object setDefaultSubIdLegacyMethod;

    public SubscriptionHelper(int sdkVersion, Context context) {
        this.sdkVersion = sdkVersion;
        this.context = context;
    }

    /**
     * Returns null below API 22, which makes the setter skip the instance method and go to the
     * static fallback.
     */
    private Object getSubscriptionService() {
        if (sdkVersion >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
            return context.getSystemService("telephony_subscription_service");
        } else {
            return null;
        }
    }

    private Class getSubscriptionManagerClass() {
        Class clazz = subscriptionManagerClass;
        if (clazz == null) {
            clazz = subscriptionManagerClass = reflector.loadClass("android.telephony.SubscriptionManager");
        }
        return clazz;
    }

    /**
     * Order of attempts: from API 24, the static getDefaultDataSubscriptionId; if that is absent
     * or the SDK is older, from API 21, the static getDefaultDataSubId; below API 21 the method
     * always throws. Both are invoked with a null target, as static methods.
     */
    public Long getDefaultDataSubscriptionId() {
        boolean failed = true;
        Object method = null;

        if (sdkVersion >= android.os.Build.VERSION_CODES.N) {
            method = getDefaultSubIdMethod;
            if (method == null) {
                method = getDefaultSubIdMethod
                    = ReflectionHelper.getExecutable(getSubscriptionManagerClass(), "getDefaultDataSubscriptionId", new Class[0]);
            }
            failed = method == null;
        }

        if (failed) {
            // fall back to the legacy method getDefaultDataSubId
            if (sdkVersion >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                method = getDefaultSubIdLegacyMethod;
                if (method == null) {
                    method = getDefaultSubIdLegacyMethod
                        = ReflectionHelper.getExecutable(getSubscriptionManagerClass(), "getDefaultDataSubId", new Class[0]);
                }
                if (method != null) {
                    failed = false;
                }
            }
        }

        if (failed) {
            throw new UnsupportedOperationException("getDefaultDataSubscriptionId not existed");
        }

        Object result = ReflectionHelper.invokeExecutable(method, null);
        if (result == null) return null;

        // An Integer is widened, so 2 becomes 2L; a Long passes through unchanged, and a null
        // result returns null.
        return (result instanceof Integer) ? (long) ((Integer) result) : ((Long) result);
    }

    /**
     * First, from API 22, tries the instance method setDefaultDataSubId(int) on the subscription
     * service. If that method is missing, the service is null or the call throws, it tries the
     * static setDefaultDataSubId(long) at any SDK level. When both fail, the last exception caught
     * is rethrown unchecked; if neither call threw, UnsupportedOperationException is thrown
     * instead.
     */
    public void setDefaultDataSubscriptionId(long subId) {
        Throwable targetException = null;
        boolean failed = true;
        Object method = null;

        if (sdkVersion >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
            method = setDefaultSubIdMethod;
            if (method == null) {
                method = setDefaultSubIdMethod
                    = ReflectionHelper.getExecutable(getSubscriptionManagerClass(), "setDefaultDataSubId", new Class[]{int.class});
            }
            if (method != null) {
                try {
                    Object service = getSubscriptionService();
                    if (service != null) {
                        // subId is clamped to the int range before narrowing, so 3000000000
                        // becomes 2147483647 instead of wrapping to a negative id.
                        ReflectionHelper.invokeExecutable(method, service, (int) Math.max(Math.min(subId, Integer.MAX_VALUE), Integer.MIN_VALUE));
                        failed = false;
                    }
                } catch (Throwable throwable) {
                    // Kept so it can be rethrown if the fallback also fails; an exception from the
                    // fallback replaces it.
                    targetException = ReflectionHelper.unwrapThrowable(throwable);
                }
            }
        }

        if (failed) {
            // fall back to the legacy static setDefaultDataSubId(long)
            method = setDefaultSubIdLegacyMethod;
            if (method == null) {
                method = setDefaultSubIdLegacyMethod
                    = ReflectionHelper.getExecutable(getSubscriptionManagerClass(), "setDefaultDataSubId", new Class[]{long.class});
            }
            if (method != null) {
                try {
                    ReflectionHelper.invokeExecutable(method, null, subId);
                    failed = false;
                } catch (Throwable throwable) {
                    targetException = ReflectionHelper.unwrapThrowable(throwable);
                }
            }
        }

        if (failed) {
            if (targetException != null) throw sneakyThrow(targetException);
            throw new UnsupportedOperationException("setDefaultDataSubId not existed");
        }
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased and checks nothing, so the original throwable, checked or not,
        // propagates unchanged; the RuntimeException return type lets callers write throw
        // sneakyThrow(...).
        throw (T) thrown;
    }
}
