/*
 * Runs one whitelist request for a DataEnableWhitelistComponent and picks the action from the type
 * of the request held in result. Boot-up and update requests clear the cached list. On a first
 * load or an explicit update, they also rewrite the provider's whitelist table from a package file
 * and advance a stored load counter. Warning-UI requests show the blocked-app dialog, and query
 * requests load the list on demand before responding with it. When the task finishes, onFinished
 * resumes the owner and then detaches it.
 */
package com.htc.mobiledata.services;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.text.TextUtils;

import com.htc.apputil.ProviderSession;
import com.htc.apputil.ProviderStore;
import com.htc.apputil.ServiceRequest;
import com.htc.apputil.StatusHolder;
import com.htc.apputil.WorkRequest;
import com.htc.mobiledata.DataSettingKey;
import com.htc.mobiledata.MobileDataFeatures;
import com.htc.mobiledata.dialog.MobileOnOffDialog;

import java.util.ArrayList;
import java.util.Date;

class WhitelistLoadTask extends WorkRequest {
    final DataEnableWhitelistComponent owner;

    WhitelistLoadTask(final DataEnableWhitelistComponent owner) {
        this.owner = owner;
    }

    @Override
    public void onFinished(final boolean roundResult) {
        this.owner.resume();
        this.owner.detach();
    }

    @Override
    public Object execute(final WorkRequest q) {
        ProviderStore mobileOnOffStatus = null;
        Long currentLoadingTimes = null;
        final MdServiceComponent service = this.owner.getService();
        final StringBuilder dbg = new StringBuilder();
        // Tracing starts from the owner's logging settings and is forced on for unexpected
        // requests or a missing provider. The trace is logged only when tracing is on or an error
        // occurred.
        boolean tracing = this.owner.isLoggingEnabled() || ServiceRequest._ServiceComponent.isVerbose();
        Throwable error = null;
        int imsg = 0;
        ProviderSession providerInterface = null;
        // Without a service, providerInterface stays null and the task only logs that no provider
        // is available.
        if (service != null) {
            imsg = service.notifyHost();
            providerInterface = service.getProvider();
        }
        if (providerInterface != null) {
            // Boot-up and explicit update requests share this path. The cached list is cleared
            // first, so a later query in device mode reloads it.
            if (this.result instanceof RqojUpdateDataEnableWhiteList || this.result instanceof ServiceRequest._ServiceComponent.BootUpRequest) {
                this.owner.whiteListLoaded = false;
                this.owner.whiteList = null;
                try {
                    // If reading the stored load counter fails, the error is kept and the counter
                    // counts as 0, which forces a reload below.
                    mobileOnOffStatus = this.owner.createStatusResult(DataSettingKey.ENABLE_WHITELIST_LOADING_TIMES);
                    if (mobileOnOffStatus.load(providerInterface)) {
                        currentLoadingTimes = mobileOnOffStatus.getLong();
                        if (currentLoadingTimes != null) {
                            dbg.append(currentLoadingTimes.longValue());
                        }
                        dbg.append('@').append(((StatusHolder) mobileOnOffStatus).getResolved(true));
                    } else {
                        dbg.append(" x");
                        error = mobileOnOffStatus.getError();
                    }
                } catch (Throwable t) {
                    error = t;
                }
                long loadingTimes = 0;
                if (currentLoadingTimes != null) {
                    loadingTimes = currentLoadingTimes.longValue();
                }
                // The file is parsed only on the first load, meaning a counter of 0 or less, or
                // for an explicit update request, so later boots keep the stored table.
                if (loadingTimes <= 0 || (this.result instanceof RqojUpdateDataEnableWhiteList)) {
                    final ArrayList<String> packageNames = new ArrayList<String>();
                    // A parse error skips both the table rewrite and the counter update, so the
                    // stored table stays as it is.
                    error = this.owner.parseFile(this.result, "/system/customize/resource/APP_MobileData_WL.xml", packageNames);
                    if (error == null && providerInterface != null) {
                        final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
                        // The batch deletes every existing row first, so afterwards the table
                        // holds only the names from this parse.
                        ops.add(ContentProviderOperation.newDelete(providerInterface.buildUri("mobileWhiteList")).build());
                        ContentValues cv = null;
                        int count = 0;
                        for (final String name : packageNames) {
                            if (TextUtils.isEmpty(name)) {
                                continue;
                            }
                            // Each inserted row stores package names as column keys with null
                            // values, plus a null value column, with at most 30 names per row. For
                            // example, 65 names give rows of 30, 30 and 5, which makes four
                            // operations counting the delete. Empty names are skipped and do not
                            // count.
                            if (cv == null) {
                                cv = new ContentValues();
                                cv.put("value", (String) null);
                            }
                            cv.put(name, (String) null);
                            count++;
                            // insert in batches of 30 names per row
                            if (count >= 30) {
                                final ContentProviderOperation.Builder cpo = ContentProviderOperation.newInsert(providerInterface.buildUri("mobileWhiteList"));
                                cpo.withValues(cv);
                                ops.add(cpo.build());
                                cv = null;
                                count = 0;
                            }
                        }
                        // Flushes the last partial row. With no usable names only the delete runs,
                        // which leaves the table empty.
                        if (cv != null) {
                            final ContentProviderOperation.Builder cpo = ContentProviderOperation.newInsert(providerInterface.buildUri("mobileWhiteList"));
                            cpo.withValues(cv);
                            ops.add(cpo.build());
                        }
                        try {
                            providerInterface.applyBatch2(ops);
                            error = null;
                        } catch (Throwable t) {
                            error = t;
                        }
                        // The counter is written after the batch whatever its outcome, and a
                        // failed save replaces any batch error. A negative counter restarts at 1,
                        // so 0 becomes 1 and 3 becomes 4.
                        long nextLoadingTimes;
                        if (loadingTimes < 0) {
                            nextLoadingTimes = 1;
                        } else {
                            nextLoadingTimes = loadingTimes + 1;
                        }
                        try {
                            dbg.append(", increase loading times as " + nextLoadingTimes);
                            if (!mobileOnOffStatus.saveLongAt(providerInterface, Long.valueOf(nextLoadingTimes), new Date())) {
                                dbg.append(" set white list loading times failed");
                                error = mobileOnOffStatus.getError();
                            }
                        } catch (Throwable t) {
                            error = t;
                        }
                    }
                }
            } else if (this.result instanceof RqojMiitDataEnableWarningUi) {
                // The app name comes from the request's data bundle and is null when none was
                // sent; the dialog is shown with whatever was found.
                dbg.append("data enable white list UI triggered");
                String appName = null;
                if (this.result.data != null) {
                    appName = this.result.data.getString("appName");
                }
                MobileOnOffDialog.showAppBlockedDialog(this.owner.getContext(), appName);
            } else if (this.result instanceof RqojDataEnableWhitelistQuery) {
                // The query trace records the value returned by notifyHost. The list is loaded
                // only in device mode and only when it is not already loaded. The query is then
                // answered with the cached list, which may be null.
                dbg.append("load ").append(imsg);
                if (MobileDataFeatures.deviceModeFeature.isEnabled()) {
                    dbg.append(' ');
                    this.owner.appendFlag(dbg, this.owner.whiteListLoaded);
                    if (!this.owner.whiteListLoaded) {
                        error = this.owner.loadWhiteList(providerInterface);
                    }
                }
                this.owner.respond(this.result, this.owner.whiteList, null);
                if (this.owner.whiteList != null) {
                    dbg.append(':').append(this.owner.whiteList.length);
                }
            } else {
                // Any other request type is not acted on, but it is always logged.
                dbg.append("illegal request:").append(this.result);
                tracing = true;
            }
        } else {
            dbg.append("no provider avaliable");
            tracing = true;
        }
        if (dbg != null && (error != null || tracing)) {
            this.owner.logDebug(this.result, dbg.toString(), error);
        }
        return null;
    }

}
