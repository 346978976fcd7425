/*
 * Loads the last completed sequence number from the "status" store and queries the logged rows
 * after it. Each row becomes a data, roaming, PCO, data-path or numeric roaming request that is
 * posted to the owner. The highest sequence number seen is saved as the new completed index and
 * used as the delete bound. Without a session, or when the query fails, a data-setting change
 * event supplies rows from its own bundle.
 */
package com.htc.mobiledata.services;

import android.text.TextUtils;

import com.htc.apputil.ProviderSession;
import com.htc.apputil.ProviderStore;
import com.htc.apputil.WorkRequest;
import com.htc.mobiledata.DataSettingKey;

/**
 * Reads the setting requests logged after the completed index, posts one request for each row of a
 * category that a component waits for, then saves the new completed index and removes the handled
 * rows. When the table cannot be read, the row carried by the change event is used.
 */
class SettingRequestTask extends WorkRequest {
    final MobileDataServiceRequest owner;

    SettingRequestTask(MobileDataServiceRequest owner) {
        this.owner = owner;
    }

    @Override
    public Object execute(WorkRequest work) {
        StringBuilder logs = new StringBuilder();
        owner.describeRequest(logs, result);
        MdServiceComponent service = owner.getService();
        ProviderSession session = service != null ? service.getProvider() : null;
        Throwable error = null;
        Long completed = null;
        ProviderStore index = new ProviderStore("status", DataSettingKey.SETTING_REQ_COMPL_IDX, owner.getLogTag());
        SettingRequestLoader loader = null;
        if (session != null) {
            // A failed load leaves completed null and hands the load error to the query.
            if (index.load(session)) {
                completed = index.getLong();
            } else {
                error = index.getError();
            }
            loader = SettingRequestLoader.query(session, completed, logs, error);
            error = loader.error;
        }
        // Only a change event carries rows in its bundle, so any other request with no readable
        // table posts nothing.
        if ((loader == null || loader.error != null) && result instanceof RqojDataSettingChanged) {
            loader = SettingRequestLoader.fromBundle(result.data, logs);
        }
        // Starting from completed means a lower row never lowers the index. For example, completed
        // 7 with rows 5 and 9 gives 9. A row with a null seqNo is still posted but does not move
        // the index.
        Long last = completed;
        if (loader != null) {
            for (Object entry : loader.entries) {
                SettingRequestRow row = (SettingRequestRow) entry;
                logs.append(' ').append(row);
                postRequest(row);
                if (row.seqNo != null && (last == null || row.seqNo > last)) {
                    last = row.seqNo;
                }
            }
        }
        // Nothing is saved or deleted without a session, which covers the bundle fallback, or when
        // no row raised the index.
        if (session != null && last != null && !last.equals(completed)) {
            // A save error is recorded only if no earlier error was kept.
            if (!index.saveLongAt(session, last, null) && error == null) {
                error = index.getError();
            }
            SettingRequestLoader.delete(session, last + 1, logs, null);
        }
        owner.logDebug(result, logs.toString(), error);
        return null;
    }

    /** Rows of categories that no component waits for are only logged. */
    private void postRequest(SettingRequestRow row) {
        Boolean[] flags = SettingRequestRow.parseBooleans(row.value);
        if (TextUtils.equals(row.category, "dataSetting")) {
            // Each request is named after the handled request plus the row's sequence number and a
            // dot: name "R" with row 12 gives "R12.".
            RqojMobileDataRequest request = new RqojMobileDataRequest(result.getName() + row.seqNo + '.');
            // The first three flags feed the three settings in order; for example, a value with
            // two flags leaves tertiarySetting null.
            request.primarySetting = toEntry(row, flags, 0);
            request.secondarySetting = toEntry(row, flags, 1);
            request.tertiarySetting = toEntry(row, flags, 2);
            owner.post(request);
        } else if (TextUtils.equals(row.category, "roamingSetting")) {
            RqojDataRoamingRequest request = new RqojDataRoamingRequest(result.getName() + row.seqNo + '.');
            request.slot = row.slot;
            request.phoneType = row.phoneType != null ? Integer.valueOf(row.phoneType.intValue()) : null;
            request.info = toEntry(row, flags, 0);
            request.fallbackInfo = toEntry(row, flags, 1);
            owner.post(request);
        } else if (TextUtils.equals(row.category, "pcoMobileData")) {
            RqojPcoEnableDataSetting request = new RqojPcoEnableDataSetting(result.getName() + row.seqNo + '.');
            request.pcoValue = row.value;
            // The update time is taken from the row's uid, not its time.
            request.lastUpdateTime = row.uid;
            owner.post(request);
        } else if (TextUtils.equals(row.category, "dataPath")) {
            RqojMultiSlotSettingChange request = new RqojMultiSlotSettingChange(result.getName() + row.seqNo + '.');
            // A non-numeric value still posts the request, with a null sequence.
            request.sequence = toLong(row.value);
            owner.post(request);
        } else if (TextUtils.equals(row.category, "roamingSettingNumeric")) {
            RqojRoamingNumericSetting request = new RqojRoamingNumericSetting(result.getName() + row.seqNo + '.');
            request.setting = new ServiceStateRecord();
            request.setting.lastSeen = toLong(row.value);
            owner.post(request);
        }
    }

    /** A value that is not a number gives null. */
    private static Long toLong(String value) {
        try {
            return Long.valueOf(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The caller of the row with the flag at that index; a missing flag gives null. */
    private static DataUsageEntry toEntry(SettingRequestRow row, Boolean[] flags, int at) {
        // A null flag array, one too short for the index, or a null flag at that index gives no
        // entry.
        if (flags == null || flags.length <= at || flags[at] == null) {
            return null;
        }
        DataUsageEntry entry = new DataUsageEntry();
        entry.date = row.date;
        entry.seqNo = row.seqNo;
        entry.time = row.time;
        entry.pid = row.pid;
        entry.packageName = row.pkg;
        entry.uid = row.uid;
        entry.user = row.privilege;
        entry.permission = row.permission;
        entry.systemFlag = flags[at];
        return entry;
    }

    @Override
    public void onFinished(boolean success) {
        owner.resume();
        owner.detach();
    }
}
