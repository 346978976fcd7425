/*
 * Shared environment for the mobile-data service components. On host attach it builds one lock and
 * a set of holder objects for slot id, SKU, keys, provider and sub ids, and thin methods delegate
 * to them. It sends broadcasts through IntentForwarder. It keeps the mobile-data on/off value in
 * two places: the system setting via MobileDataUtils and, on Lollipop or later, a provider record
 * plus an in-memory copy. updatePreCache writes both, and readCachedMobileData prefers the
 * in-memory copy, then a fresh record, then the system value. onHostAttached must run before any
 * other call.
 */
package com.htc.mobiledata.services;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import com.htc.apputil.IntentForwarder;
import com.htc.apputil.KeyManager;
import com.htc.apputil.MultiUserHelper;
import com.htc.apputil.ProviderSession;
import com.htc.apputil.ProviderStore;
import com.htc.apputil.RequestThreadManager;
import com.htc.apputil.ServiceRequest;
import com.htc.mobiledata.DataSettingKey;
import com.htc.mobiledata.MobileDataFeatures;
import com.htc.mobiledata.MobileDataUtils;

/**
 * The sub-components that share a common environment.
 */
public class MdServiceComponent extends ServiceRequest._ServiceComponent {

    @Override
    public String getLogTag() {
        return "MdScShr";
    }

    @Override
    public void onHostAttached(final Object hostService) {
        // The lock is created before the holders because the holders synchronize on owner.lock
        // when they are called.
        this.lock = new Object();
        this.slotIdHolder = new SlotIdHolder(this);
        this.serviceState = new SkuReader(this);
        this.prefs = new MultiUserHelper(getContext());
        this.accessor = new RequestThreadManager(null,
            getLogTag());
        // The request manager's limit is set once, to 3, right after the manager is created.
        this.accessor.setLimit(Integer.valueOf(3));
        this.providerAccess = new ProviderHolder(this);
        this.keyStore = new KeyHolder(this);
        this.keyHolder = new SubIdMonitor(this);
    }

    @Override
    public void release() {
        // accessor is checked for null but providerAccess is not, so release expects
        // onHostAttached to have run.
        if (this.accessor != null) {
            this.accessor.shutdown();
            this.accessor = null;
        }
        if (this.providerAccess.provider != null) {
            this.providerAccess.provider.close();
            if (ServiceRequest._ServiceComponent.isVerbose()) {
                Log.d(getLogTag(), "[DEV] " + "release" + " access to provider");
            }
            // Clearing the field lets ProviderHolder.getProvider open a new session on the next
            // call.
            this.providerAccess.provider = null;
        }
        // Dropping the reused StatusResult makes getCachedSetting build a new one, with a new
        // provider session, next time. mobileDataCache is left as it is.
        this.dataSetting = null;
    }

    /**
     * @return 0 if fails to get
     */
    public int getHostService() {
        // Delegates to SlotIdHolder, which caches MobileDataUtils.getApiLevel() and yields 0 while
        // that value is null.
        return this.slotIdHolder.getSlotId();
    }

    public int notifyHost() {
        // Returns SkuReader.getSkuId(). RequestCompensator only logs this value, as "process N".
        return this.serviceState.getSkuId();
    }

    public MultiUserHelper getPrefs() {
        return this.prefs;
    }

    /**
     * @return null if success
     *         Throwable else
     */
    public Throwable forwardIntent(final Intent message, final String permission) {
        // Construction failures and the Throwable returned by sendBroadcast are both handed back
        // to the caller. Nothing is thrown from here.
        Throwable result = null;

        IntentForwarder target = null;
        try {
            target = new IntentForwarder(0,
                message,
                2);
        } catch (Throwable runtime) {
            result = runtime;
        }
        if (target != null) {
            result = target.sendBroadcast(getContext(), permission, false /* isUI */);
        }
        return result;
    }

    /**
     * Throws a command to a phone process to command
     * to execute the specified request.
     * The object communicates with a phone process using broadcast.
     */
    public Throwable sendToPhone(final String request,
        final Integer simId,
        final Long requstTime,
        final Bundle extraParam) {
        Throwable result = null;

        IntentForwarder target = null;

        final Intent message = new Intent("com.htc.mobiledata.action.TO_PHONE");
        // explicitly route it to the phone
        message.setPackage("com.android.phone");
        // Extras are copied before the fixed keys. REQUEST always overrides an entry of the same
        // name in extraParam, and REQUEST_ID and REQUEST_SEQNO do so when their arguments are
        // non-null.
        if (extraParam != null) {
            message.putExtras(extraParam);
        }
        message.putExtra("REQUEST", request);

        if (simId != null) {
            message.putExtra("REQUEST_ID", simId.intValue());
        }
        if (requstTime != null) {
            message.putExtra("REQUEST_SEQNO", requstTime.longValue());
        }

        try {
            target = new IntentForwarder(0,
                message,
                2);
        } catch (Throwable runtime) {
            result = runtime;
        }
        if (target != null) {
            // Unlike forwardIntent, this method fixes the permission and passes isUI as true.
            result = target.sendBroadcast(getContext(), "com.htc.permission.APP_PLATFORM", true /* isUI */);
        }
        return result;
    }

    public RequestThreadManager getRequestManager() {
        return this.accessor;
    }

    /**
     * @return null if failed
     */
    public ProviderSession getProvider() {
        return this.providerAccess.getProvider(getContext());
    }

    @Deprecated
    public StatusResult getSetting(final Enum type, final String name) {
        // Never returns null. A failure is reported through the returned object's error field.
        return createSetting(type, name);
    }

    public KeyManager trackTime(final boolean symmetric) {
        // Returns null when the key can neither be opened nor generated and saved.
        return this.keyStore.loadOrCreateKey(getContext(), symmetric);
    }

    public Integer sendToHost(final ServiceRequest._ServiceComponent.Request requestId) {
        return this.keyHolder.detectSlotCount(getContext(), requestId);
    }

    public Long[] queryRequestTimes(final ServiceRequest._ServiceComponent.Request requestId, final Integer simId) {
        return this.keyHolder.updateSubIds(getContext(), requestId, simId);
    }

    /**
     * @return null when succeed
     */
    public Throwable preCacheSetting(final boolean mobileDataOn,
        final String tag,
        final StringBuilder logBuffer) {
        // willCleanup is passed as false. The result is the setMobileData error if there is one,
        // otherwise the provider write error.
        return updatePreCache(getContext(), mobileDataOn, false /* willCleanup */, tag, logBuffer);
    }

    public Boolean getCachedMobileData(final String tag,
        final StringBuilder logBuffer) {
        return readCachedMobileData(getContext(), tag, logBuffer);
    }

    private StatusResult createSetting(final Enum type, final String name) {
        final StatusResult result = new StatusResult();
        result.service = getProvider();
        result.type = type;
        result.name = name;
        // A missing provider session is recorded as an error instead of returning null, so callers
        // can test error without a null check.
        if (result.service == null) {
            result.error = new UnsupportedOperationException("no ss");
        }
        return result;
    }

    /**
     * @param tag - A tag text to keep distinguish the caller.
     * @return null when succeed
     */
    private Throwable updatePreCache(final Context context,
        final boolean mobileDataOn,
        final boolean willCleanup,
        final String tag,
        final StringBuilder logBuffer) {
        // Under the shared lock, so the stored value and mobileDataCache change together with respect
        // to readCachedMobileData.
        synchronized (this.lock) {
            Throwable mobileDataStatus;
            // Stored as "2" when mobileDataOn and "1" otherwise. readCachedMobileData reads a code of 2 or
            // more as true.
            if (MobileDataFeatures.isLollipopOrLater()) {
                // Reuses the single StatusResult held in dataSetting, with its error cleared.
                final StatusResult setting = getCachedSetting(tag);
                if (setting != null && setting.error == null) {
                    final ProviderStore selectedRecord = setting.createStatus();
                    if (selectedRecord != null) {
                        // After this call, setting.error carries any failure of the write.
                        setting.evaluateWithLong(selectedRecord,
                            Long.toString(mobileDataOn ? 2L : 1L),
                            (Long) null,
                            logBuffer,
                            "preCache");
                        mobileDataStatus = setting.error;
                    } else {
                        // Having no record to write is not treated as a failure.
                        mobileDataStatus = null;
                    }
                } else if (setting != null) {
                    mobileDataStatus = setting.error;
                } else {
                    mobileDataStatus = null;
                }
                // Set even when the provider write failed. From then on, readCachedMobileData returns this
                // value without reading the provider.
                this.mobileDataCache = mobileDataOn;
            } else {
                mobileDataStatus = null;
            }

            // Runs on every platform version, and runs even when the provider write failed.
            final Throwable pluginStatus = MobileDataUtils.setMobileData(context, mobileDataOn);
            // If both writes fail, the setMobileData error is returned and the provider error is
            // dropped.
            return pluginStatus != null ? pluginStatus : mobileDataStatus;
        }
    }

    /**
     * @return cached flag if complete
     *         mobile data flag else
     */
    private Boolean readCachedMobileData(final Context context, final String tag, final StringBuilder logBuffer) {
        synchronized (this.lock) {
            // The system value is always read and logged first, because it is the answer whenever
            // the cache and the record give none.
            final Boolean isMobileEnabled = MobileDataUtils.getMobileData(context);
            if (logBuffer != null) {
                appendBoolean(logBuffer, isMobileEnabled);
            }
            if (MobileDataFeatures.isLollipopOrLater()) {
                Boolean accessedComplete = this.mobileDataCache;
                // Only updatePreCache fills mobileDataCache. A value read from the provider below
                // is returned but not cached.
                if (accessedComplete == null) {
                    final StatusResult setting = getCachedSetting(tag);
                    if (setting != null && setting.error == null) {
                        final ProviderStore selectedRecord = setting.createStatus();
                        if (setting.evaluate(selectedRecord, null, tag)) {
                            if (setting.code != null) {
                                boolean actual = true;
                                // A record without an elapsed time is taken as current.
                                if (setting.elapsedTime != null) {
                                    final long now = SystemClock.elapsedRealtime();
                                    // The record is fresh only when elapsedTime <= now <=
                                    // elapsedTime + 3000. With elapsedTime 10000, now 12500 is
                                    // fresh. Now 14000 gives 11000 > 10000 and is stale, and so is
                                    // any now below 10000.
                                    if (now < setting.elapsedTime
                                        || now - 3000L > setting.elapsedTime) {
                                        // stale
                                        actual = false;
                                    }
                                }
                                if (actual) {
                                    // A code of 1 yields false, not null, so it still overrides
                                    // the system value.
                                    accessedComplete = setting.code >= 2L;
                                } else {
                                    // A stale record is passed a null value through
                                    // evaluateWithLong, and the method then falls back to the
                                    // system value.
                                    setting.evaluateWithLong(selectedRecord,
                                        (String) null,
                                        (Long) null,
                                        logBuffer,
                                        "preCache");
                                }
                                if (logBuffer != null) {
                                    if (actual) {
                                        logBuffer.append(setting.code);
                                    } else {
                                        logBuffer.append('-');
                                    }
                                }
                            } else {
                                // Log markers: 'n' means the record has no code, 'e' means
                                // evaluate failed, 'f' means there is no usable setting, and '-'
                                // means the record is stale.
                                if (logBuffer != null) {
                                    logBuffer.append('n');
                                }
                            }
                        } else {
                            if (logBuffer != null) {
                                logBuffer.append('e');
                            }
                        }
                    } else {
                        if (logBuffer != null) {
                            logBuffer.append('f');
                        }
                    }
                } else {
                    if (logBuffer != null) {
                        appendBoolean(logBuffer, accessedComplete);
                    }
                }
                if (accessedComplete != null) {
                    return accessedComplete;
                }
            }
            // Reached before Lollipop, or when neither the cache nor a fresh record gave a value.
            // The result may be null.
            return isMobileEnabled;
        }
    }

    /**
     * Called only with lock held, from updatePreCache and readCachedMobileData, because it reads
     * and writes dataSetting.
     */
    private StatusResult getCachedSetting(final String tag) {
        final StatusResult availabilityStatus;
        if (this.dataSetting == null) {
            this.dataSetting = getSetting(DataSettingKey.RENEWING_DATA_SETTING, tag);
        } else {
            // Clearing error on reuse stops a failure from an earlier call from making this call
            // look failed.
            this.dataSetting.error = null;
        }
        availabilityStatus = this.dataSetting;
        return availabilityStatus;
    }

    /**
     * Writes a sign and the hex digits of the magnitude, or '-' for null, so -255 gives "-ff". For
     * Long.MIN_VALUE the negation stays negative, but toHexString prints "8000000000000000", so
     * the text is still "-8000000000000000".
     */
    static void appendLong(StringBuilder logBuffer, Long timeValue) {
        if (logBuffer != null) {
            if (timeValue != null) {
                long must = timeValue.longValue();
                if (must < 0L) {
                    logBuffer.append('-');
                    must = -must;
                }
                logBuffer.append(Long.toHexString(must));
            } else {
                logBuffer.append('-');
            }
        }
    }

    /**
     * @param state Boolean value, may be null
     */
    private static void appendBoolean(final StringBuilder logBuffer,
        final Boolean state) {
        // Writes '1', '0', or '-' for null. logBuffer must not be null, and callers check it
        // first.
        logBuffer.append(state != null ? state.booleanValue() ? '1' : '0' : '-');
    }
    private ProviderHolder providerAccess;
    private RequestThreadManager accessor;
    /**
     * Null until updatePreCache runs on Lollipop or later. It is read and written only under lock.
     */
    private Boolean mobileDataCache;
    private StatusResult dataSetting;
    /**
     * Shared monitor for this class and its holders. It is package-private so the holders can
     * synchronize on it.
     */
    Object lock;
    private KeyHolder keyStore;
    private SubIdMonitor keyHolder;
    private SkuReader serviceState;
    private SlotIdHolder slotIdHolder;
    private MultiUserHelper prefs;
}
