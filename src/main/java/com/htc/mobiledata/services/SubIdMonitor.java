/*
 * Tracks the SIM slot count and the current subscription IDs, keeping both under the helper's
 * shared lock. detectSlotCount queries the slot count until one query succeeds and then serves the
 * cached value. updateSubIds fetches the current subIds outside the lock, compares them under the
 * lock with the stored array, and stores any change. It logs "old -> new" only for changes after
 * the first one.
 */
package com.htc.mobiledata.services;

import android.content.Context;

import com.htc.apputil.ServiceRequest;
import com.htc.mobiledata.MobileDataUtils;

/**
 * Tracks the SIM slots and its subId
 */
class SubIdMonitor {
    final MdServiceComponent helper;

    /**
     * Null until detection runs; if getSimCount returns null, it stays null and every later call
     * returns null without logging.
     */
    private Integer slotCount;
    // -- use "lock" to guard --
    private boolean slotsDetected;
    private boolean subIdChecked;
    private Long[] subIds;

    SubIdMonitor(final MdServiceComponent helper)
    { this.helper = helper; }

    Integer detectSlotCount(final Context context, final ServiceRequest._ServiceComponent.Request request) {
        Throwable err = null;
        synchronized (helper.lock) {
            // A throwing query leaves slotsDetected false, so the next call retries it; after one
            // success the query never runs again.
            if (!this.slotsDetected) {
                try {
                    this.slotCount = MobileDataUtils.getSimCount(context);
                    this.slotsDetected = true;
                }
                catch (Throwable t) {
                    err = t;
                }
            }
            // note: don't make more API calls while holding lock.
            if (this.slotCount != null) {
                return this.slotCount;
            }
        }
        // Logging happens after the lock is released, using the error captured inside it.
        if (err != null) {
            this.helper.logDebug(request, "fail to detect hw SIM slots", err);
        }
        return null;
    }

    /**
     * Writes each ID with a leading space, or " null" for a missing array.
     */
    private void appendSubIds(final StringBuilder sb, final Long[] array) {
        if (array != null) {
            for (Long n : array) {
                sb.append(' ');
                MdServiceComponent.appendLong(sb, n);
            }
        }
        else {
            sb.append(" null");
        }
    }
    /**
     * Update and monitor the SIM subIds; logs a change of the subIds.
     */
    final Long[] updateSubIds(final Context context, final ServiceRequest._ServiceComponent.Request request, final Integer slotCount) {
        boolean changed = false;
        final StringBuilder sb = new StringBuilder();
        sb.append("subId change:");

        // Fetched before taking the lock, so the query never runs while holding it.
        final Long[] _subIds = MobileDataUtils.getSubIdList(context, request, slotCount);

        synchronized (this.helper.lock) {
            final Long[] prev = (this.subIds);
            this.appendSubIds(sb, prev);

            // diff the subId Change
            changed = (prev == null ? 0 : prev.length) != (_subIds == null ? 0 : _subIds.length);
            // The loop runs only when the lengths match, so indexing _subIds is in range. For
            // example, prev [3, 5] and new [3, 7] differ at index 1.
            for (int i = 0, len = (prev == null ? 0 : prev.length); (!changed) && (i < len); i++) {
                // check changes
                if (prev[i] == null) {
                    changed = _subIds[i] != null;
                }
                else {
                    changed = (_subIds[i] == null || prev[i].longValue() != _subIds[i].longValue());
                }
            } // for

            if (changed) {
                // The stored array is replaced only on a change.
                this.subIds = _subIds;
                // The first change only sets the baseline; if early fetches are null or empty, the
                // first non-empty list is also absorbed silently.
                if (!this.subIdChecked) {
                    // first subId init ... ignore the change
                    this.subIdChecked = true;
                    changed = false;
                }
            } // (if subId changed)
        }

        if (changed) {
            sb.append(" ->");
            this.appendSubIds(sb, _subIds);
            this.helper.logDebug(request, sb.toString(), (Throwable) null);
        }
        // Returns the freshly fetched array even when nothing changed.
        return _subIds;
    }

}
