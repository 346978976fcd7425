/*
 * Routes mobile-data requests for one service component and supplies the helpers its tasks call.
 * dispatch claims extra request types only when their feature checks pass, and createTask binds
 * each new MobileDataRequestTask to this component. getRequesterLabel maps a caller to one package
 * and returns the label to show, or null when the caller is whitelisted or cannot be resolved. The
 * remaining methods pack data and roaming choices into bits of a long flag, read and write the
 * roaming setting, and track a pending package in lastPackage, which resolvePendingPackage and the
 * package-update methods share.
 */
package com.htc.mobiledata.services;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.htc.apputil.ProviderSession;
import com.htc.apputil.ProviderStore;
import com.htc.apputil.ReflectionHelper;
import com.htc.apputil.ServiceRequest;
import com.htc.apputil.SettingsAccessor;
import com.htc.apputil.WorkRequest;
import com.htc.lib3.phonecontacts.telephony.MobileNetwork;
import com.htc.mobiledata.MobileDataFeatures;
import com.htc.mobiledata.MobileDataUtils;
import com.htc.mobiledata.dialog.MobileOnOffDialog;
import com.htc.telecomm.pco.PcoRecord;

import java.util.Date;

public class MobileDataRequestComponent extends ServiceRequest._ServiceComponent {
    /**
     * The static block fills these arrays once. The first three are matched only in dispatch.
     * getRequestTypes and getResultTypes report the last two.
     */
    private static final Class[] warningResultTypes;
    private static final Class[] pcoStatusChangeTypes;
    private static final Class[] pcoStatusQueryTypes;
    private static final Class[] mobileDataRequestTypes;
    private static final Class[] serviceQueryTypes;
    static {
        warningResultTypes = new Class[] { RqojMiitDataEnableWarningResult.class };
        pcoStatusChangeTypes = new Class[] { RqojPcoCheckStatusChange.class };
        pcoStatusQueryTypes = new Class[] { RqojPcoStatusQuery.class };
        mobileDataRequestTypes = new Class[] { RqojMobileDataRequest.class, RqojMobileDataUserConfirm.class, RqojMobileDataResetRequest.class };
        serviceQueryTypes = new Class[] { RqojDataEnableWhitelistQuery.class, RqojServiceStateQuery.class };
    }
    /**
     * When null, applyUpdateOverride does nothing and returns null.
     */
    ErrorReport updater;
    PcoState dataProvider;
    /**
     * Null means the pending package has not been read yet, and resolvePendingPackage then loads
     * it from the status. Once a pending package is handled it becomes the empty string, so later
     * calls neither reload it nor dismiss the dialog again.
     */
    private String lastPackage;
    /**
     * When false, getRequesterLabel skips the whitelist check and uses the first package. When
     * true and whiteList is null, every caller counts as whitelisted.
     */
    boolean whitelistActive;
    String[] whiteList;
    int requestCount;

    @Override
    public String getLogTag() {
        return "MdScMoDtReq";
    }

    @Override
    protected boolean dispatch(final ServiceRequest._ServiceComponent.Request request) {
        if ((MobileDataFeatures.deviceModeFeature.isEnabled() && super.dispatchMatching(request, warningResultTypes, null)) || (MobileDataFeatures.isCdmaSubscriptionSupported() && super.dispatchMatching(request, pcoStatusChangeTypes, pcoStatusQueryTypes))) {
            return true;
        }
        return super.dispatch(request);
    }

    @Override
    protected Class[] getRequestTypes() {
        return MobileDataRequestComponent.mobileDataRequestTypes;
    }

    @Override
    protected Class[] getResultTypes() {
        return MobileDataRequestComponent.serviceQueryTypes;
    }

    @Override
    public WorkRequest createTask() {
        return new MobileDataRequestTask(this);
    }

    /**
     * Compares the current best candidate's flag (half1) with a new candidate's flag (half2). It
     * returns true to switch to the candidate, false to keep the current one, or null for a tie
     * that defers to the next criterion. A null current side yields the candidate's value as it
     * is. A true current side never loses, and a false current side loses to true or null. For
     * example (false, null) gives true, (true, false) gives false and (true, true) gives null.
     */
    private Boolean combineTriState(final Boolean half1, final Boolean half2) {
        Boolean overall;
        if (half1 == null) {
            overall = half2;
        } else if (half1) {
            if (half2 == null || !half2) {
                overall = false;
            } else {
                overall = null;
            }
        } else if (half2 == null || half2) {
            overall = true;
        } else {
            overall = null;
        }
        return overall;
    }

    /**
     * Returns null when providerInterface is null, when no package can be found, or when the
     * caller is whitelisted. Otherwise it returns the application label of the chosen package, or
     * an empty string when no label was read. callerNameHint takes precedence over userId.
     */
    @SuppressWarnings("null")
    final String getRequesterLabel(final ServiceRequest._ServiceComponent.Request request, final ProviderSession providerInterface,
            final Long callerId, final Long userId, final String callerNameHint) {
        String modemLabel = null;
        // The do/while(false) block lets each failed lookup break straight to the return with
        // modemLabel still null.
        do {
            if (providerInterface == null) {
                break;
            }
            String[] pkgs = null;
            PackageManager pm = null;
            // A name hint is taken as the only package. Otherwise every package sharing the uid is
            // fetched, and an empty result is treated like none.
            if (callerNameHint != null) {
                pkgs = new String[] { callerNameHint };
                pm = this.getContext().getPackageManager();
            } else if (userId != null) {
                pm = this.getContext().getPackageManager();
                if (pm != null) {
                    pkgs = pm.getPackagesForUid(userId.intValue());
                    if (pkgs != null && pkgs.length <= 0) {
                        pkgs = null;
                    }
                }
            }
            if (pkgs == null) {
                break;
            }
            int hostApi = 0;
            final StringBuilder dbg;
            // The summary line is built only when logging is on, and every later append to dbg is
            // guarded by this null check.
            if (this.isLoggingEnabled() || this.isVerbose()) {
                dbg = new StringBuilder();
                describeRequest(dbg, request);
                dbg.append(" enable mobile data from ");
            } else {
                dbg = null;
            }
            // per-package tracing, always off
            final StringBuilder pkgDbg = null;
            final String[] appLabels;
            final Boolean[] permissionFlags;
            final Boolean[] functionFlags;
            final Boolean[] activeFlags;
            // Each array has one slot per package. A slot left null means the property could not
            // be determined, and combineTriState treats it as unknown.
            appLabels = new String[pkgs.length];
            permissionFlags = new Boolean[pkgs.length];
            functionFlags = new Boolean[pkgs.length];
            activeFlags = new Boolean[pkgs.length];
            // With a null PackageManager, which can only happen on the name-hint path, no labels
            // or flags are read, so a non-whitelisted caller gets an empty label.
            if (pm != null) {
                final MdServiceComponent service = this.getService();
                if (service != null) {
                    // The host value is compared against 16 and 12 as an API level. Without a
                    // service, MobileDataUtils.getApiLevel supplies it instead.
                    hostApi = service.getHostService();
                } else {
                    hostApi = MobileDataUtils.getApiLevel();
                }
                String inPermission = null;
                Class<?> packageInfoClass = null;
                Integer requestedPermissionGrantedFlag = null;
                Integer appFlagStopped = null;
                // Permission, grant and stopped-state data are gathered only when several packages
                // share the uid, because they are consulted only to pick one of them. A single
                // package gets only its label read.
                if (pkgs.length > 1) {
                    if (hostApi >= 16) {
                        // check grant flags
                        packageInfoClass = new ReflectionHelper(null, null).loadClass("android.content.pm.PackageInfo");
                        requestedPermissionGrantedFlag = MobileDataUtils.readStaticInteger("android.content.pm.PackageInfo",
                                "REQUESTED_PERMISSION_GRANTED");
                    }
                    if (hostApi >= 12) {
                        appFlagStopped = MobileDataUtils.readStaticInteger("android.content.pm.ApplicationInfo", "FLAG_STOPPED");
                    }
                    inPermission = "android.permission.MODIFY_PHONE_STATE";
                }
                for (int i = 0; i < pkgs.length; i++) {
                    // process each pkg
                    Throwable lastError = null;
                    PackageInfo packageInfo = null;
                    // getPackageInfo is called only when permission checks are on. A failure is
                    // kept in lastError, and the label lookup below still runs through
                    // getApplicationInfo.
                    if (inPermission != null) {
                        try {
                            packageInfo = pm.getPackageInfo(pkgs[i], PackageManager.GET_PERMISSIONS);
                        } catch (Throwable t) {
                            lastError = t;
                        }
                    }
                    ApplicationInfo applicationInfo = null;
                    if (packageInfo != null) {
                        // permissionFlags is true when the package requests the permission at all,
                        // whether or not it was granted. The grant is checked separately below.
                        final Integer permIndex = MobileDataUtils.indexOf(inPermission, packageInfo.requestedPermissions);
                        permissionFlags[i] = permIndex != null;
                        if (pkgDbg != null) {
                            pkgDbg.append(" perm");
                            if (permIndex != null) {
                                pkgDbg.append(permIndex.intValue() + 1);
                            } else {
                                pkgDbg.append('-');
                            }
                            pkgDbg.append('/');
                            if (packageInfo.requestedPermissions != null) {
                                pkgDbg.append(packageInfo.requestedPermissions.length);
                            } else {
                                pkgDbg.append('-');
                            }
                        }
                        // requestedPermissionsFlags is read reflectively from the PackageInfo. The
                        // length check guards the index. A failed read leaves functionFlags null
                        // for this package.
                        if (permIndex != null && hostApi >= 16 && packageInfoClass != null && requestedPermissionGrantedFlag != null) {
                            int[] requestedPermissionFlags = null;
                            try {
                                requestedPermissionFlags = (int[]) ReflectionHelper.getFieldValue(packageInfoClass, "requestedPermissionsFlags",
                                        packageInfo);
                            } catch (final Throwable t) {
                                // ignore
                            }
                            if (requestedPermissionFlags != null && requestedPermissionFlags.length > permIndex.intValue()) {
                                functionFlags[i] = (requestedPermissionFlags[permIndex.intValue()] & requestedPermissionGrantedFlag.intValue()) != 0;
                                if (pkgDbg != null) {
                                    pkgDbg.append("(grant");
                                    pkgDbg.append(functionFlags[i].booleanValue() ? '+' : '-');
                                    pkgDbg.append('x').append(Integer.toHexString(requestedPermissionFlags[permIndex.intValue()])).append(')');
                                }
                            }
                        }
                        applicationInfo = packageInfo.applicationInfo;
                    }
                    // A package found through getPackageInfo reuses its ApplicationInfo; otherwise
                    // it is fetched here. A failure leaves this package's label and active flag
                    // null.
                    try {
                        if (applicationInfo == null) {
                            applicationInfo = pm.getApplicationInfo(pkgs[i], 0);
                        }
                        if (applicationInfo != null) {
                            final CharSequence label = pm.getApplicationLabel(applicationInfo);
                            appLabels[i] = (label != null) ? label.toString() : null;
                            if (appFlagStopped != null) {
                                // A package counts as active when the FLAG_STOPPED bit is clear in
                                // its flags.
                                activeFlags[i] = (applicationInfo.flags & appFlagStopped.intValue()) == 0;
                                if (pkgDbg != null) {
                                    pkgDbg.append(" stop=").append(activeFlags[i].booleanValue() ? false : true).append('(')
                                            .append(Integer.toHexString(applicationInfo.flags)).append(')');
                                }
                            }
                        }
                    } catch (final Throwable t) {
                        lastError = t;
                    }
                    if (pkgDbg != null) {
                        Log.d(this.getLogTag(), pkgDbg.toString(), lastError);
                    }
                }
            }
            // inWhiteList stays null when the whitelist is inactive, and index stays null unless
            // the multi-package scan picks a candidate. Both nulls lead to the first package and a
            // visible label.
            Boolean inWhiteList = null;
            Integer index = null;
            if (this.whitelistActive) {
                if (this.whiteList != null) {
                    boolean found = false;
                    // The scan stops right after the first whitelisted package, but that package
                    // still takes part in the merge on its own iteration. With several packages,
                    // the first package visited becomes the initial best. Each later one is
                    // compared with the best by requested permission, then granted permission,
                    // then not-stopped, and the first criterion that is not a tie decides. For
                    // example, if only the second package requests the permission,
                    // combineTriState(false, true) returns true and index becomes 1.
                    for (int i2 = 0; !found && i2 < pkgs.length; ++i2) {
                        found = MobileDataUtils.indexOf(pkgs[i2], this.whiteList) != null;
                        inWhiteList = found;
                        if (pkgs.length > 1) {
                            Boolean mergedResult = null;
                            if (index == null) {
                                mergedResult = true;
                                if (pkgDbg != null) {
                                    pkgDbg.append("1> null");
                                }
                            } else {
                                // check permission flags
                                if (mergedResult == null) {
                                    try {
                                        mergedResult = this.combineTriState(permissionFlags[index], permissionFlags[i2]);
                                    } catch (Throwable t) {
                                        // ignore
                                    }
                                    if (pkgDbg != null && mergedResult != null) {
                                        pkgDbg.append('2').append(mergedResult ? '>' : '<');
                                    }
                                }
                                // check grant flags
                                if (mergedResult == null) {
                                    try {
                                        mergedResult = this.combineTriState(functionFlags[index], functionFlags[i2]);
                                    } catch (Throwable t) {
                                        // ignore
                                    }
                                    if (pkgDbg != null && mergedResult != null) {
                                        pkgDbg.append('3').append(mergedResult ? '>' : '<');
                                    }
                                }
                                if (mergedResult == null) {
                                    try {
                                        mergedResult = this.combineTriState(activeFlags[index], activeFlags[i2]);
                                    } catch (Throwable t) {
                                        // ignore
                                    }
                                    if (pkgDbg != null && mergedResult != null) {
                                        pkgDbg.append('4').append(mergedResult ? '>' : '<');
                                    }
                                }
                                if (pkgDbg != null) {
                                    if (mergedResult == null) {
                                        pkgDbg.append('=');
                                    }
                                    pkgDbg.append(' ').append(pkgs[index]);
                                }
                            }
                            if (pkgDbg != null) {
                                Log.d(this.getLogTag(), pkgDbg.toString());
                            }
                            if (mergedResult != null && mergedResult) {
                                index = i2;
                            }
                        }
                    }
                } else {
                    inWhiteList = Boolean.TRUE;
                }
            }
            // With no whitelist scan, or with a single package, the first package is used.
            if (index == null) {
                index = 0;
            }
            if (dbg != null) {
                if (pkgs.length > 1) {
                    dbg.append(index + 1).append('/').append(pkgs.length).append(": ");
                }
                dbg.append(pkgs[index]);
            }
            // A whitelisted caller gets no label, so the method returns null. Others get the
            // chosen package's label, or an empty string when none was read, which keeps null for
            // the silent and unresolved cases.
            if (inWhiteList != null && inWhiteList) {
                if (dbg != null) {
                    dbg.append(" (silent");
                    this.appendTriState(dbg, this.whitelistActive);
                    dbg.append(')');
                }
            } else {
                if (appLabels.length > index) {
                    modemLabel = appLabels[index];
                }
                if (modemLabel == null) {
                    modemLabel = "";
                } else if (dbg != null) {
                    dbg.append(' ').append(modemLabel);
                }
            }
            if (dbg != null) {
                Log.d(this.getLogTag(), dbg.toString());
            }
        } while (false);
        return modemLabel;
    }

    /**
     * The mask 0xB0 covers the on bit 0x20, the off bit 0x10 and the PCO bit 0x80 written by
     * updateRoamingBits, so any of them counts. For example 0x22 gives true and 0x03 gives false.
     */
    boolean isRoamingFlagSet(final long inFlag) {
        return (0xB0L & inFlag) != 0x0L;
    }

    /**
     * A non-null enable replaces bits 0x30 with 0x20 for on or 0x10 for off, while null keeps
     * them. Bit 0x80 is recomputed from isPcoControlEnabled on every call. For example inFlag 0x12
     * with enable true becomes 0x22, or 0xA2 when PCO control is on.
     */
    long updateRoamingBits(final Boolean enable, final long inFlag) {
        long flag = inFlag;
        if (enable != null) {
            flag &= ~0x30L;
            if (enable) {
                flag |= 0x20L;
            } else {
                flag |= 0x10L;
            }
        }
        if (this.isPcoControlEnabled((StringBuilder) null)) {
            flag |= 0x80L;
        } else {
            flag &= ~0x80L;
        }
        return flag;
    }

    /**
     * Uses the same scheme on the low two bits: 0x02 for on and 0x01 for off, with null leaving
     * them. For example 0x22 with enable false becomes 0x21 before bit 0x80 is set or cleared.
     */
    long updateDataBits(final Boolean enable, final long inFlag) {
        long flag = inFlag;
        if (enable != null) {
            flag &= ~0x03L;
            if (enable) {
                flag |= 0x02L;
            } else {
                flag |= 0x01L;
            }
        }
        if (this.isPcoControlEnabled((StringBuilder) null)) {
            flag |= 0x80L;
        } else {
            flag &= ~0x80L;
        }
        return flag;
    }

    /**
     * A zero flag reaches the updater as a null override. With no updater the method returns null
     * and leaves dbg untouched.
     */
    Throwable applyUpdateOverride(final long inFlag, final StringBuilder dbg) {
        Throwable error = null;
        if (this.updater != null) {
            final Long override = (inFlag != 0x0L) ? Long.valueOf(inFlag) : null;
            error = this.updater.update(override, null, "upd", dbg);
            if (dbg != null) {
                dbg.append(" -> ovrd");
                if (override != null) {
                    dbg.append('[').append(override).append(']');
                } else {
                    dbg.append('-');
                }
            }
        }
        return error;
    }

    /**
     * Only prepaid plans are checked. The phone extension is asked for the data-control value, and
     * any nonzero value enables PCO control. Any exception, including one caused by a null result
     * bundle, yields false.
     */
    boolean isPcoControlEnabled(final StringBuilder dbg) {
        boolean enable = false;
        if (TextUtils.equals(PcoRecord.getPlanType(), "prepaid")) {
            try {
                final Bundle args = new Bundle();
                args.putString("data_control_reason", "pco3or5");
                final Bundle result = MobileDataUtils.callPhoneExtension(false, true, "getPcoDataControlFlag", args);
                final int flag = result.getInt("data_control_value");
                if (dbg != null) {
                    dbg.append(" pco3/5=").append(flag);
                }
                enable = (flag != 0);
            } catch (final Throwable t) {
                // ignore
            }
        }
        return enable;
    }

    /**
     * When oobePage is false, inError is returned unchanged. Otherwise inError is dropped: the
     * roaming provider update runs first, then the InternetConnectionHasRun setting is written. An
     * error from the provider update takes precedence over one from the settings write.
     */
    final Throwable checkOobeConnection(final boolean oobePage, final ProviderSession providerInterface, final StringBuilder dbg,
            final Throwable inError) {
        Throwable error = null;
        Boolean oobeFinished = null;
        error = inError;
        if (oobePage) {
            final Throwable pcoError = MobileDataUtils.setRoamingSettingProvider(providerInterface, null, true, null, null, null);
            try {
                final SettingsAccessor sa = new SettingsAccessor(this.getContext());
                oobeFinished = sa.putIntSetting(1, "InternetConnectionHasRun", 1);
                error = pcoError;
            } catch (SecurityException se) {
                error = (pcoError != null) ? pcoError : se;
            } catch (Throwable t3) {
                error = (pcoError == null) ? t3 : pcoError;
            }
            if (dbg != null) {
                dbg.append(" oobe");
                this.appendTriState(dbg, oobeFinished);
            }
        }
        return error;
    }

    /**
     * Evaluates the status against a freshly created store when one is available. It then records
     * callerInfo as lastPackage whatever the status or error. The result is the status's error, or
     * null when status is null.
     */
    private Throwable applyPackageUpdate(final StatusResult status, final String callerInfo, final StringBuilder dbg) {
        Throwable error = null;
        // apply status
        if (status != null) {
            final ProviderStore target = status.createStatus();
            if (target != null) {
                status.evaluateWithDate(target, callerInfo, (Date) null, dbg, "not update");
            }
            error = status.error;
        }
        this.lastPackage = callerInfo;
        return error;
    }

    /**
     * If lastPackage has never been set, the stored status text is loaded into it first. An
     * evaluation error leaves it null, so the next call tries again. A non-empty lastPackage then
     * counts as pending: the on/off dialog is dismissed and an empty caller is recorded, which
     * clears the pending state. An error from that update replaces any load error.
     */
    Throwable resolvePendingPackage(final StatusResult status, final StringBuilder dbg) {
        Throwable error = null;
        // resolve pending package
        Boolean pending = null;
        if (this.lastPackage == null && status != null) {
            final ProviderStore target = status.createStatus();
            if (target != null) {
                status.evaluate(target, dbg, "under");
                if (status.error == null) {
                    this.lastPackage = status.statusText;
                } else {
                    error = status.error;
                }
            } else {
                error = status.error;
            }
        }
        pending = !TextUtils.isEmpty(this.lastPackage);
        if (pending) {
            MobileOnOffDialog.dismissMobileOnOffDialog(this.getContext());
            final Throwable pkgError = this.applyPackageUpdate(status, "", dbg);
            if (pkgError != null) {
                error = pkgError;
            }
        }
        return error;
    }

    /**
     * Exposes applyPackageUpdate with a caller-supplied package. A non-empty callerInfo makes the
     * next resolvePendingPackage call treat that package as pending.
     */
    final Throwable forwardPackageUpdate(final StatusResult status, final String callerInfo, final StringBuilder dbg) {
        return this.applyPackageUpdate(status, callerInfo, dbg);
    }

    /**
     * Writes '1' for true, '0' for false and '-' for null. appendTriStates appends nothing for a
     * null array.
     */
    void appendTriState(final StringBuilder dbg, final Boolean state) {
        dbg.append((state != null) ? (state ? '1' : '0') : '-');
    }

    void appendTriStates(final StringBuilder dbg, final Boolean[] states) {
        if (states != null) {
            for (int i = 0; i < states.length; ++i) {
                this.appendTriState(dbg, states[i]);
            }
        }
    }

    /**
     * Domestic roaming needs a switch only when both the domestic and international settings are
     * off. International roaming needs one when either is off. For example, international with
     * domSet true and intSet false returns true, while domestic with domSet false and intSet true
     * returns false.
     */
    boolean shouldSwitchRoaming(final SimStateSnapshot snapshot, final boolean currDomFlag, final boolean currIntFlag) {
        if (this.isLoggingEnabled() || this.isVerbose()) {
            Log.d(this.getLogTag(), "switchRoamingSetting [" + (this.isDomesticRoaming(snapshot) ? "DOM" : (this
                    .isInternationalRoaming(snapshot) ? "INT" : "HOME")) + " domSet:" + currDomFlag + " intSet:" + currIntFlag + "]");
        }
        return (this.isDomesticRoaming(snapshot) && !currDomFlag && !currIntFlag)
                || (this.isInternationalRoaming(snapshot) && (!currDomFlag || !currIntFlag));
    }

    boolean isDomesticRoaming(final SimStateSnapshot snapshot) {
        return snapshot.dataRoamingDomestic == Boolean.TRUE || snapshot.voiceRoamingDomestic == Boolean.TRUE;
    }

    /**
     * Any data or voice roaming already classed as domestic is excluded here, so the two cases
     * never both hold.
     */
    private boolean isInternationalRoaming(final SimStateSnapshot snapshot) {
        return (snapshot.dataRoaming == Boolean.TRUE || snapshot.voiceRoaming) && !this.isDomesticRoaming(snapshot);
    }

    /**
     * A failed read is logged and yields a snapshot with a null setting, which the snapshot
     * reports as not enabled.
     */
    final RoamingSettingSnapshot readRoamingSetting() {
        MobileNetwork.DataRoamingSetting dataRoamingSetting = null;
        final MobileNetwork.Selection selection = new MobileNetwork.Selection();
        try {
            dataRoamingSetting = MobileNetwork.getDataRoamingSetting(this.getContext(), selection);
        } catch (final Throwable t) {
            Log.e(this.getLogTag(), "", t);
        }
        return new RoamingSettingSnapshot(this, dataRoamingSetting);
    }

    /**
     * Only non-null flags get a Setting object; a null flag leaves that part of the
     * DataRoamingSetting null. Failures are logged rather than thrown, so callers get no signal of
     * a failed write.
     */
    void writeRoamingSetting(final Boolean domFlag, final Boolean intFlag) {
        final MobileNetwork.Selection selection = new MobileNetwork.Selection();
        final MobileNetwork.DataRoamingSetting setting = new MobileNetwork.DataRoamingSetting();
        if (domFlag != null) {
            setting.domestic = new MobileNetwork.Setting();
            setting.domestic.enabled = domFlag;
        }
        if (intFlag != null) {
            setting.international = new MobileNetwork.Setting();
            setting.international.enabled = intFlag;
        }
        try {
            MobileNetwork.setDataRoamingSetting(this.getContext(), selection, setting, null);
        } catch (final Throwable t) {
            Log.e(this.getLogTag(), "", t);
        }
    }

}
