/*
 * Calls TelephonyManager methods by name through reflection, choosing among several signatures per
 * method by SDK level and by which numeric argument the caller supplies. loadCandidates builds an
 * ordered candidate list once. invokeTelephony filters that list to the eligible entries for the
 * requested name and tries them in order. It resolves and caches each Method on its candidate and
 * invokes it on a TelephonyManager that getTelephonyManager keeps for up to 3000 ms.
 * mFetchResultLock guards both the manager cache and the one-time list build, and failures are
 * rethrown unchecked.
 */
package com.htc.apputil2;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import java.util.LinkedList;

public class TelephonyInfoProvider {
    private Context context;
    private TelephonyManager mFetchedResult;
    private Object mFetchResultLock;
    private long mFetchedTime;
    /**
     * When true, calls with no argument consider only no-parameter candidates, and calls with an
     * argument consider only parameterized ones. When false, all eligible candidates are tried in
     * order.
     */
    private boolean mMatchNullOnDefaultVoid;
    private Class mTelephonyClass;
    private LinkedList methodCandidateList;

    public TelephonyInfoProvider(Context context) {
        this.methodCandidateList = null;
        this.context = context;
        this.mFetchResultLock = new Object();
    }

    /**
     * Passing true for defaultRelax keeps matching relaxed, as the one-argument constructor does;
     * passing false turns on the argument-presence filter.
     */
    public TelephonyInfoProvider(Context context, boolean defaultRelax) {
        this.methodCandidateList = null;
        this.context = context;
        this.mMatchNullOnDefaultVoid = !defaultRelax;
        this.mFetchResultLock = new Object();
    }

    /**
     * intArg feeds candidates whose first type slot is set, and longArg feeds those whose second
     * slot is set, whatever the declared type. An empty or null methodName returns the
     * TelephonyManager itself.
     */
    public Object callTelephony(String methodName, Integer intArg, Long longArg) {
        return invokeTelephony(methodName, intArg, longArg);
    }

    /**
     * Refetches the service once the cached instance is more than 3000 ms old by elapsed realtime.
     * The null check makes the first call fetch regardless of the initial mFetchedTime.
     */
    private TelephonyManager getTelephonyManager() {
        synchronized (this.mFetchResultLock) {
            if (SystemClock.elapsedRealtime() - this.mFetchedTime > 3000) {
                this.mFetchedResult = null;
            }
            if (this.mFetchedResult == null) {
                this.mFetchedResult = (TelephonyManager) this.context.getSystemService("phone");
                this.mFetchedTime = SystemClock.elapsedRealtime();
            }
            return this.mFetchedResult;
        }
    }

    /**
     * Builds the list only while mTelephonyClass is null. List order is search order: for each
     * name, parameterized entries with higher minSdk come first and the plain form comes last,
     * minSdk 0 meaning always eligible.
     */
    private void loadCandidates() {
        synchronized (this.mFetchResultLock) {
            if (this.mTelephonyClass == null) {
                this.mTelephonyClass = new ReflectionUtil(null, null).loadClass("android.telephony.TelephonyManager");
                this.methodCandidateList = new LinkedList();
                // The second slot takes its value from longArg, but its type here is int, so the
                // long value is narrowed with intValue when invoked.
                this.methodCandidateList.add(new MethodCandidate(23, "getPreferredNetworkType", null, Integer.TYPE));
                this.methodCandidateList.add(new MethodCandidate(21, "getPreferredNetworkType", null, null));
                this.methodCandidateList.add(new MethodCandidate(22, "getNetworkType", null, Integer.TYPE));
                this.methodCandidateList.add(new MethodCandidate(21, "getNetworkType", null, Long.TYPE));
                this.methodCandidateList.add(new MethodCandidate(0, "getNetworkType", null, null));
                this.methodCandidateList.add(new MethodCandidate(22, "getVoiceNetworkType", null, Integer.TYPE));
                this.methodCandidateList.add(new MethodCandidate(21, "getVoiceNetworkType", null, Long.TYPE));
                this.methodCandidateList.add(new MethodCandidate(0, "getVoiceNetworkType", null, null));
                this.methodCandidateList.add(new MethodCandidate(22, "getDataNetworkType", null, Integer.TYPE));
                this.methodCandidateList.add(new MethodCandidate(21, "getDataNetworkType", null, Long.TYPE));
                this.methodCandidateList.add(new MethodCandidate(0, "getDataNetworkType", null, null));
                this.methodCandidateList.add(new MethodCandidate(22, "getCurrentPhoneType", null, Integer.TYPE));
                this.methodCandidateList.add(new MethodCandidate(21, "getCurrentPhoneType", null, Long.TYPE));
                this.methodCandidateList.add(new MethodCandidate(14, "getCurrentPhoneType", null, null));
                this.methodCandidateList.add(new MethodCandidate(22, "getCallState", null, Integer.TYPE));
                this.methodCandidateList.add(new MethodCandidate(21, "getCallState", null, Long.TYPE));
                this.methodCandidateList.add(new MethodCandidate(0, "getCallState", null, null));
                // The first slot is set here, so this form takes its value from intArg.
                this.methodCandidateList.add(new MethodCandidate(21, "getDeviceId", Integer.TYPE, null));
                this.methodCandidateList.add(new MethodCandidate(0, "getDeviceId", null, null));
                this.methodCandidateList.add(new MethodCandidate(22, "getSimSerialNumber", null, Integer.TYPE));
                this.methodCandidateList.add(new MethodCandidate(21, "getSimSerialNumber", null, Long.TYPE));
                this.methodCandidateList.add(new MethodCandidate(0, "getSimSerialNumber", null, null));
                this.methodCandidateList.add(new MethodCandidate(22, "getSubscriberId", null, Integer.TYPE));
                this.methodCandidateList.add(new MethodCandidate(21, "getSubscriberId", null, Long.TYPE));
                this.methodCandidateList.add(new MethodCandidate(0, "getSubscriberId", null, null));
                this.methodCandidateList.add(new MethodCandidate(22, "getSimOperator", null, Integer.TYPE));
                this.methodCandidateList.add(new MethodCandidate(21, "getSimOperator", null, Long.TYPE));
                this.methodCandidateList.add(new MethodCandidate(0, "getSimOperator", null, null));
                this.methodCandidateList.add(new MethodCandidate(22, "getGroupIdLevel1", null, Integer.TYPE));
                this.methodCandidateList.add(new MethodCandidate(21, "getGroupIdLevel1", null, Long.TYPE));
                this.methodCandidateList.add(new MethodCandidate(18, "getGroupIdLevel1", null, null));
                this.methodCandidateList.add(new MethodCandidate(22, "hasIccCard", Integer.TYPE, null));
                this.methodCandidateList.add(new MethodCandidate(21, "hasIccCard", Long.TYPE, null));
                this.methodCandidateList.add(new MethodCandidate(0, "hasIccCard", null, null));
                this.methodCandidateList.add(new MethodCandidate(21, "getSimState", Integer.TYPE, null));
                this.methodCandidateList.add(new MethodCandidate(0, "getSimState", null, null));
                this.methodCandidateList.add(new MethodCandidate(22, "getCdmaMin", null, Integer.TYPE));
                this.methodCandidateList.add(new MethodCandidate(21, "getCdmaMin", null, Long.TYPE));
                this.methodCandidateList.add(new MethodCandidate(0, "getCdmaMin", null, null));
                this.methodCandidateList.add(new MethodCandidate(22, "getCdmaMdn", null, Integer.TYPE));
                this.methodCandidateList.add(new MethodCandidate(21, "getCdmaMdn", null, Long.TYPE));
                this.methodCandidateList.add(new MethodCandidate(0, "getCdmaMdn", null, null));
                this.methodCandidateList.add(new MethodCandidate(22, "getNai", Integer.TYPE, null));
                this.methodCandidateList.add(new MethodCandidate(22, "getNai", null, null));
            }
        }
    }

    /**
     * Works in two passes. It first collects candidates with the requested name whose minSdk is at
     * most the running SDK level and that pass the optional argument filter, then tries them in
     * order until one invokes without throwing.
     */
    private Object invokeTelephony(String methodName, Integer intArg, Long longArg) {
        try {
            Object result = null;
            Throwable error = null;
            if (methodName != null && methodName.length() > 0) {
                loadCandidates();
                if (this.methodCandidateList != null) {
                    LinkedList matchList = new LinkedList();
                    int sdk = Build.VERSION.SDK_INT;
                    Boolean argFilter = null;
                    if (this.mMatchNullOnDefaultVoid) {
                        argFilter = intArg == null && longArg == null;
                    }
                    for (MethodCandidate candidate : (LinkedList<MethodCandidate>) this.methodCandidateList) {
                        if (candidate != null && candidate.minSdk <= sdk && (argFilter == null || argFilter.booleanValue() == candidate.takesNoArgs())) {
                            boolean matches = candidate.methodName != null && methodName.equals(candidate.methodName);
                            if (matches) {
                                matchList.add(candidate);
                            }
                        }
                    }
                    TelephonyManager manager = null;
                    boolean selected = false;
                    for (int idx = 0; !selected && idx < matchList.size(); idx++) {
                        MethodCandidate candidate = (MethodCandidate) matchList.get(idx);
                        Class paramType;
                        Number param;
                        if (candidate.intArgType != null) {
                            paramType = candidate.intArgType;
                            param = intArg;
                        } else {
                            paramType = candidate.longArgType;
                            param = longArg;
                        }
                        // A parameterized candidate is skipped when its argument is null. Example
                        // on SDK 22 with getNetworkType, intArg null and longArg 5: the (22, int)
                        // entry is tried first with Integer 5. Had longArg been null, both
                        // parameterized entries would be skipped and the no-argument form called.
                        if (paramType == null || param != null) {
                            // The lookup is stored on the candidate object and reused by later
                            // calls. A null lookup result is retried on the next call, and the
                            // candidate is passed over this time.
                            if (candidate.cachedMethod == null) {
                                if (paramType != null) {
                                    candidate.cachedMethod = ReflectionUtil.getStaticExecutable(this.mTelephonyClass, candidate.methodName, new Class[]{paramType});
                                } else {
                                    candidate.cachedMethod = ReflectionUtil.getStaticExecutable(this.mTelephonyClass, candidate.methodName, new Class[0]);
                                }
                            }
                            if (candidate.cachedMethod != null) {
                                try {
                                    if (manager == null) {
                                        manager = getTelephonyManager();
                                    }
                                    // Boxes the value to match the declared primitive, so a Long
                                    // becomes an Integer through intValue for int parameters.
                                    if (paramType == null || paramType != Integer.TYPE) {
                                        if (paramType == null || paramType != Long.TYPE) {
                                            result = ReflectionUtil.invokeExecutable(candidate.cachedMethod, manager, new Object[0]);
                                        } else {
                                            result = ReflectionUtil.invokeExecutable(candidate.cachedMethod, manager, new Object[]{Long.valueOf(param.longValue())});
                                        }
                                    } else {
                                        result = ReflectionUtil.invokeExecutable(candidate.cachedMethod, manager, new Object[]{Integer.valueOf(param.intValue())});
                                    }
                                    selected = true;
                                    error = null;
                                } catch (Throwable exception) {
                                    // Keeps only the first failure, unwrapped, and moves on to the
                                    // next candidate; a later success clears it.
                                    if (error == null) {
                                        error = ReflectionUtil.unwrapThrowable(exception);
                                    }
                                }
                            }
                        }
                    }
                    // NoSuchMethodException arises only when no candidate matched at all. If
                    // candidates matched but none ran and none threw, for example because all
                    // lacked their argument, the result is null with no error.
                    if (!selected && matchList.size() <= 0) {
                        error = new NoSuchMethodException(methodName);
                    }
                }
            } else {
                result = getTelephonyManager();
            }
            if (error != null) {
                throw error;
            }
            return result;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
