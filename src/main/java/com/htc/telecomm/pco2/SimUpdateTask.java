/*
 * Loads the current subscription IDs and publishes them to the owning service's LongArrayStatus
 * monitor when they differ from what it holds. args must hold the ServiceBase, the triggering
 * ApiCall and its RequestInfo, in that order. An update request is first re-submitted as a
 * SubIdChangedParcel, which SimStateHandler treats as a change event. The slot count is looked up
 * once and reused, while the IDs are fetched on every load, through the TelecommClient owner when
 * there is one and through SimSubscriptionUtils otherwise.
 */
package com.htc.telecomm.pco2;

import com.htc.apputil2.ApiCall;
import com.htc.apputil2.VersionTracker;
import com.htc.apputil2.cmd.RequestInfo;
import com.htc.apputil2.cmd.ServiceBase;
import com.htc.telecomm.SimSubscriptionUtils;
import com.htc.telecomm.parcel.SubIdChangedParcel;
import com.htc.telecomm.parcel.SubIdUpdateParcel;
import com.htc.telecomm.status.LongArrayStatus;

class SimUpdateTask extends VersionTracker {
    /**
     * Cached after the first successful lookup; it stays null if the lookup threw, so the next
     * load tries again.
     */
    private Integer subId;
    private volatile Long[] cachedValues;

    SimUpdateTask() {
    }

    @Override
    public void onLoad(long newVersion, Object... args) {
        long startTime;
        ServiceBase sink = (ServiceBase) args[0];
        ApiCall call = (ApiCall) args[1];
        RequestInfo reqInfo = (RequestInfo) args[2];
        if (call instanceof SubIdUpdateParcel) {
            reqInfo.logBuffer.append(" update ");
            SubIdChangedParcel changedParcel = new SubIdChangedParcel(call.getName());
            changedParcel.timestamp = call.timestamp;
            sink.submit(changedParcel);
        }
        TelecommClient client = (TelecommClient) sink.getOwner();
        if (this.subId == null) {
            if (client != null) {
                this.subId = client.getHwSimSlots(call);
            } else {
                try {
                    this.subId = SimSubscriptionUtils.getSimCount(sink.getContext());
                } catch (Throwable t) {
                    reqInfo.error = t;
                }
            }
        } else {
            reqInfo.logBuffer.append("(c)");
        }
        reqInfo.logBuffer.append("sim*");
        ServiceBase.appendNumber(reqInfo.logBuffer, this.subId);
        // The version offered at the end is this time, taken before the IDs are fetched.
        startTime = sink.getElapsed();
        if (client != null) {
            this.cachedValues = client.updateSubIds(call, this.subId);
        } else {
            this.cachedValues = SimSubscriptionUtils.getSubIds(sink.getContext(), call, this.subId);
        }
        if (this.cachedValues != null) {
            reqInfo.logBuffer.append(':');
            for (Long val : this.cachedValues) {
                reqInfo.logBuffer.append(' ');
                ServiceBase.appendNumber(reqInfo.logBuffer, val);
            }
        }
        // Notify unless the saved values are loaded and match the new ones
        boolean changed = true;
        LongArrayStatus saved = (LongArrayStatus) sink.findMonitor(LongArrayStatus.class);
        // Any validity other than TRUE, including null, counts as a change and publishes the new
        // values.
        if (ServiceBase.sameBoolean(saved.isValid(), Boolean.TRUE)) {
            if (saved.values == null) {
                changed = this.cachedValues != null;
            } else if (this.cachedValues != null && this.cachedValues.length == saved.values.length) {
                boolean differs = false;
                for (int index = 0; !differs && index < this.cachedValues.length; index++) {
                    differs = !ServiceBase.sameNumber(this.cachedValues[index], saved.values[index]);
                }
                // With equal lengths, one pair that sameNumber rejects marks a change, and two
                // empty arrays also count as changed; differing lengths, or new null against saved
                // values, leave changed true.
                changed = (this.cachedValues.length == 0) | differs;
            }
        }
        if (changed) {
            saved.values = this.cachedValues;
            sink.updateMonitor(LongArrayStatus.class, true, call);
            reqInfo.logBuffer.append(" notify");
        }
        offerVersion(startTime);
        reqInfo.enabled = true;
    }
}
