/*
 * Reads package-manager facts about one package, or the caller's own when packageName is null,
 * into the generic fields of a ResultInfo. Optionally it reports whether the package is a system
 * app. It can also scan other packages for the first one signed with the same signatures and
 * record its name. Failures are stored in the result as an error plus a short message rather than
 * being thrown.
 */
package com.htc.apputil2;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.text.TextUtils;

public class PackageChecker {
    private Context context;
    private String packageName;
    
    public PackageChecker(Context context, String packageName) {
        this.context = context;
        this.packageName = packageName;
    }

    public ResultInfo checkPackage(boolean requireSystemApp, String[] samePkgSignatureChecks) {
        ResultInfo result = buildPackageResult(requireSystemApp, samePkgSignatureChecks);
        return result;
    }
    
    private ResultInfo buildPackageResult(boolean requireSystemApp, String[] samePkgSignatureChecks) {
        ResultInfo ri = new ResultInfo();

        PackageManager pm = null;
        try {
            pm = context.getPackageManager();
        } catch (Throwable t) {
            ri.error = t;
            pm = null;
        }
        if (pm != null) {
            PackageInfo pi = null;
            String pn = packageName;
            try {
                // Signatures are requested only when a check list is given, since only the scan
                // below reads pi.signatures.
                pi = pm.getPackageInfo(pn == null ? context.getPackageName() : pn, samePkgSignatureChecks == null ? 0
                        : PackageManager.GET_SIGNATURES);
            } catch (Throwable t) {
                ri.error = t;
                pi = null;
            }
            if (pi != null) {
                ri.code = pi.versionCode;
                ri.detail = pi.versionName;
                if (pi.applicationInfo != null) {
                    ri.subCode = pi.applicationInfo.uid;
                    // Field mapping: code is versionCode, detail is versionName, subCode is uid,
                    // retryable is enabled, source is sourceDir, and callerName is dataDir.
                    ri.retryable = pi.applicationInfo.enabled;
                    ri.source = pi.applicationInfo.sourceDir;
                    ri.callerName = pi.applicationInfo.dataDir;
                    if (requireSystemApp) {
                        // fatal is computed only when requireSystemApp is set. It is true exactly
                        // when FLAG_SYSTEM is present.
                        ri.fatal = (pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
                    }
                }
                if (samePkgSignatureChecks != null) {
                    Throwable ex = null;
                    // The scan stops at the first package whose signatures match. Empty names are
                    // skipped, and a lookup failure is remembered but does not stop the scan.
                    for (int i = 0; ri.extra == null && i < samePkgSignatureChecks.length; ++i) {
                        if (TextUtils.isEmpty(samePkgSignatureChecks[i]))
                            continue; // skip
                        PackageInfo pi2 = null;
                        try {
                            pi2 = pm.getPackageInfo(samePkgSignatureChecks[i], PackageManager.GET_SIGNATURES);
                        } catch (Throwable t) {
                            if (ex == null) {
                                ex = t;
                            }
                            pi2 = null;
                        }
                        if (pi2 != null && signaturesMatch(pi.signatures, pi2.signatures)) {
                            ri.extra = samePkgSignatureChecks[i];
                        }
                    }
                    // A remembered lookup failure surfaces only when nothing matched and no
                    // earlier error was recorded. It comes with the message "wrong pkgName".
                    if (ri.extra == null && ex != null && ri.error == null) {
                        ri.error = ex;
                        ri.message = "wrong pkgName";
                    }
                }
            } else {
                ri.message = "no pi";
            }
        } else {
            ri.message = "no pm";
        }
        return ri;
    }
    
    /**
     *
     * @param yours
     *            when null and fromTheirs is not null, equals false
     * @param fromTheirs
     *            signatures to search in
     * @return true if every non-null signature of yours is found in fromTheirs
     */
    private boolean signaturesMatch(Signature[] yours, Signature[] fromTheirs) {
        // Arrays must have equal length, and each non-null entry of yours must equal some non-null
        // entry of fromTheirs. For example, [A,B] against [B,A] matches, and [A,null] against
        // [B,A] matches. [A] against [A,B] fails on length.
        boolean result = true;
        if (yours == null && fromTheirs == null) {
            // both null, match
        } else if (yours == null || fromTheirs == null || yours.length != fromTheirs.length) {
            result = false;
        } else {
            for (int i = 0; result && i < yours.length; ++i) {
                if (yours[i] == null)
                    continue;
                // result is reset for each entry, so the inner loop must find a match. Any entry
                // without one ends the outer loop with false.
                result = false;
                for (int j = 0; !result && j < fromTheirs.length; ++j) {
                    if (fromTheirs[j] == null)
                        continue;
                    result = yours[i].equals(fromTheirs[j]);
                }
            }
        }
        return result;
    }
}
