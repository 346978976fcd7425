/*
 * Service component for LTE call handling. When MobileDataFeatures.isSrlteSupported() is true,
 * dispatch first offers a request to the RqojSrLteCall and RqojForegroundApInfo handlers, and
 * otherwise or on no match it falls back to the base dispatcher. The component registers for boot
 * and RqojSrLteOnOff requests, and createTask hands the work to a StateLogTask. Helper methods let
 * tasks toggle an app component per user through the host's MultiUserHelper, test Wi-Fi
 * association, classify a package by home-screen role and granted INTERNET permission, and write a
 * tri-state flag into a log note.
 */
package com.htc.mobiledata.services;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.htc.apputil.MultiUserHelper;
import com.htc.apputil.ReflectionHelper;
import com.htc.apputil.ServiceRequest;
import com.htc.apputil.WorkRequest;
import com.htc.mobiledata.MobileDataFeatures;

import java.util.Date;
import java.util.List;

public class LteCallService extends ServiceRequest._ServiceComponent {
    private static final Class[] requestClasses = new Class[]{
        RqojSrLteCall.class,
        RqojForegroundApInfo.class,
    };

    /**
     * Request types returned by getRequestTypes; requestClasses is consulted only inside dispatch
     * when the feature check passes.
     */
    private static final Class[] bootRequestTypes = new Class[] {
        ServiceRequest._ServiceComponent.BootUpRequest.class,
        RqojSrLteOnOff.class,
    };

    /**
     * Packages that isSystemApp answers FALSE for before any PackageManager lookup.
     */
    private static final String[] excludedPackages = new String[] {
        "com.htc.contacts",
        "com.android.phone",
    };

    Date lastDate;
    Long lastChange;

    @Override
    protected boolean dispatch(ServiceRequest._ServiceComponent.Request request) {
        boolean override = false;
        if (MobileDataFeatures.isSrlteSupported()) {
            override |= super.dispatchMatching(request, requestClasses, (Class[]) null);
        }
        // The base dispatcher runs only when the matching step did not handle the request, so one
        // request is not dispatched twice here.
        if (!override) {
            override |= super.dispatch(request);
        }
        return override;
    }

    @Override
    protected Class[] getRequestTypes() {
        return bootRequestTypes;
    }

    @Override
    public WorkRequest createTask() {
        return new StateLogTask(this);
    }

    /**
     * Makes the component app enabled or disabled for user as wantOn says, writing only when the
     * current state is unknown or different. When a write is attempted and extraNote is given, "
     * required" plus the previous state is appended; for example, a read of FALSE with wantOn true
     * yields " required0". Returns the unwrapped throwable of the write if it failed, otherwise
     * that of the read, or null. With no host or prefs nothing is done and null is returned.
     */
    final Throwable applyCallSetting(Integer user,
                                     boolean wantOn,
                                     Class<?> app,
                                     StringBuilder extraNote) {

        Throwable failure = null;
        Boolean setting = null;
        MdServiceComponent host = getService();
        MultiUserHelper prefs = host != null ? host.getPrefs() : null;
        if (prefs != null) {
            try {
                setting = prefs.isComponentEnabled(user, app);
            } catch (Throwable e) {
                failure = ReflectionHelper.unwrapThrowable(e);
            }
            // A failed read leaves setting null, which also forces the write.
            if (setting == null
                || setting.booleanValue() != wantOn) {
                try {
                    prefs.setComponentEnabled(user,
                                              app,
                                              wantOn);
                } catch (Throwable e2) {
                    failure = ReflectionHelper.unwrapThrowable(e2);
                }
                if (extraNote != null) {
                    extraNote.append(" required");
                    appendFlag(extraNote,setting);
                }
            }
        }
        return failure;
    }

    /**
     * Returns null when no WifiManager is available, otherwise whether the current connection has
     * a network id of zero or more; with no associated network the id is -1 and the answer is
     * false.
     */
    final Boolean getHostService() {
        Boolean result = null;
        Context context = getContext();
        WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        if (wifi != null) {
            WifiInfo wifiInfo = wifi.getConnectionInfo();
            result = wifiInfo != null && wifiInfo.getNetworkId() >= 0;
        }
        return result;
    }

    /**
     * Answers FALSE for an excluded package and for any package that resolves the HOME intent.
     * Answers TRUE when the package has been granted INTERNET, FALSE otherwise, and null when no
     * PackageManager is available. An unknown package name makes getPackageInfo throw
     * NameNotFoundException to the caller.
     */
    Boolean isSystemApp(String packageName) throws PackageManager.NameNotFoundException {
        Boolean result = null;
        for (String s : excludedPackages) {
            if (TextUtils.equals(s, packageName)) {
                return Boolean.FALSE;
            }
        }
        Intent findHome = new Intent(Intent.ACTION_MAIN);
        findHome.addCategory(Intent.CATEGORY_HOME);
        Context c = getContext();
        PackageManager pm = c.getPackageManager();
        if (pm != null) {
            List<ResolveInfo> home = pm.queryIntentActivities(findHome, PackageManager.MATCH_DEFAULT_ONLY);
            if (home != null) {
                for (ResolveInfo info : home) {
                    if (info != null
                        && info.activityInfo != null
                        && TextUtils.equals(info.activityInfo.packageName, packageName)) {
                        return Boolean.FALSE;
                    }
                }
            }
            PackageInfo details = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            if (details != null) {
                String[] permissionNames = details.requestedPermissions;
                // requestedPermissionsFlags is parallel to requestedPermissions, so index i of
                // both arrays describes the same permission.
                int[] permissionFlags = details.requestedPermissionsFlags;
                if (permissionNames != null) {
                    for (int i=0; i<permissionNames.length; ++i) {
                        if ((permissionFlags[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0) {
                            if (TextUtils.equals(permissionNames[i], Manifest.permission.INTERNET)) {
                                return Boolean.TRUE;
                            }
                        }
                    }
                }
                result = Boolean.FALSE;
            }
        }
        return result;
    }

    static void appendFlag(StringBuilder out,
                           Boolean flag) {

        // Writes '1' for true, '0' for false and '-' for null, so each flag takes exactly one
        // character in the note.
        out.append(flag != null ? (flag.booleanValue() ? '1' : '0') : '-');
    }

    @Override
    public String getLogTag() {
        return "MdScSrlte";
    }
}
