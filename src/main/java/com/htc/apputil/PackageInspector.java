/*
 * Reads the version, uid, enabled state, paths and, optionally, the system flag of one installed
 * package through PackageManager. When candidate package names are given, it also reports the
 * first candidate whose signature set matches the target's. inspect delegates to inspectPackage,
 * which fills a single ProbeResult. Each failing stage leaves a label, plus the error when an
 * exception was caught, and skips the later stages.
 */
package com.htc.apputil;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

public class PackageInspector {

    private Context context;
    /**
     * The package to inspect; null means the context's own package.
     */
    private String packageName;

    public PackageInspector(Context context, String packageName) {
        this.context = context;
        this.packageName = packageName;
    }

    /**
     * Inspect the target package for its version and the marked system flag
     *
     * @param markSysFlag true to mark it's a system target
     * @param actions the candidate package names whose signatures are compared with the target's
     * @return the inspecting result
     */
    public ProbeResult inspect(boolean markSysFlag, String[] actions) {
        return inspectPackage(markSysFlag, actions);
    }

    /**
     * Two null arrays match, while one null array or differing lengths do not. Otherwise every
     * non-null entry of shs must equal some non-null entry of ths, and null entries of shs are
     * skipped. Order does not matter: {A,B} against {B,A} matches, but {A,B} against {A,C} fails
     * on B.
     */
    private boolean signaturesMatch(android.content.pm.Signature[] shs,
                                    android.content.pm.Signature[] ths) {
        if (shs != null || ths != null) {
            if (shs == null || ths == null || (shs.length != ths.length)) {
                return false;
            }

            for (int i = 0; i < shs.length; i++) {
                boolean equal = false;
                if (shs[i] == null) {
                    continue;
                }

                for (int j = 0; j < ths.length; j++) {
                    if (ths[j] != null) {
                        equal |= shs[i].equals(ths[j]);
                        if (equal) {
                            break;
                        }
                    }
                }

                if (!equal) {
                    return false;
                }
            }
        }

        return true;
    }

    private ProbeResult inspectPackage(boolean markSysFlag, String[] actions) {
        ProbeResult result = new ProbeResult();
        PackageManager pm = null;

        try {
            pm = context.getPackageManager();
        } catch (Throwable ex) {
            result.error = ex;
        }
        if (pm != null) {
            //retrieve the package info
            PackageInfo pi = null;

            // Signatures are requested only when candidates are given; without actions the flags
            // stay 0.
            int pkgFlags = (actions == null ? 0 : PackageManager.GET_SIGNATURES);
            String pkg = this.packageName;
            try {
                pi = pm.getPackageInfo(pkg == null ? context.getPackageName() : pkg, pkgFlags);
            } catch (Throwable ex) {
                result.error = ex;
            }

            if (pi != null) {
                result.code = pi.versionCode;
                result.detail = pi.versionName;

                if (pi.applicationInfo != null) {
                    // The uid is kept in flags, the source directory in packageName and the data
                    // directory in className.
                    result.flags = pi.applicationInfo.uid;

                    result.enabled = pi.applicationInfo.enabled;
                    result.packageName = pi.applicationInfo.sourceDir;
                    result.className = pi.applicationInfo.dataDir;

                    if (markSysFlag) {
                        result.flagged = (pi.applicationInfo.flags & android.content.pm.ApplicationInfo.FLAG_SYSTEM) != 0;
                    }
                }

                if (actions != null) {
                    PackageInfo tpi;
                    Throwable firstError = null;
                    // Stops at the first candidate whose signatures match, so result.action names
                    // the earliest match in array order. Null or empty names are skipped.
                    for (int j = 0; result.action == null && j < actions.length; j++) {

                        tpi = null;
                        if (!TextUtils.isEmpty(actions[j])) {
                            try {
                                tpi = pm.getPackageInfo(actions[j], PackageManager.GET_SIGNATURES);
                            } catch (Throwable ex) {
                                // Only the first lookup failure is kept, because the later
                                // candidates are still tried.
                                if (firstError == null) {
                                    firstError = ex;
                                }
                            }

                            if (tpi != null) {
                                if (signaturesMatch(pi.signatures, tpi.signatures)) {
                                    result.action = actions[j];
                                }
                            }
                        }
                    }

                    // A candidate lookup error is reported only when nothing matched and no
                    // earlier error was recorded, so it cannot overwrite a failure from the target
                    // lookup.
                    if (result.action == null && firstError != null && result.error == null) {
                        result.error = firstError;
                        result.label = "wrong pkgName";
                    }
                }
            } else {
                // Reached when getPackageInfo threw, in which case error holds the exception.
                result.label = "no pi";
            }
        } else {
            result.label = "no pm";
        }

        return result;
    }

}
