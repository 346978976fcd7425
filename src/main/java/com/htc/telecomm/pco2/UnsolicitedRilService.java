/*
 * Formats unsolicited radio notifications into the request log without changing any state. Each
 * call first gets its timestamp in hex and its age. A tag chosen by parcel type follows: a
 * position with an optional title, a cold-SIM flag, a quota, or a height with an optional width.
 * Logging is always enabled for these requests.
 */
package com.htc.telecomm.pco2;

import com.htc.apputil2.ApiCall;
import com.htc.apputil2.ServiceLink;
import com.htc.apputil2.cmd.RequestInfo;
import com.htc.apputil2.cmd.ServiceBase;
import com.htc.telecomm.parcel.OptionalFlagParcel;
import com.htc.telecomm.parcel.QuotaParcel;
import com.htc.telecomm.parcel.SizeParcel;
import com.htc.telecomm.parcel.TitledPositionParcel;

public class UnsolicitedRilService extends ServiceBase {
    /**
     * An empty array, so outside monitoring no optional classes are offered; while monitoring this
     * returns null.
     */
    private static Class<?>[] serviceClasses = new Class[0];

    @Override
    public String describe() {
        return "TcScUnsRil";
    }

    @Override
    public Class<?>[] getOptionalClasses(boolean isMonitoring) {
        return !isMonitoring ? serviceClasses : null;
    }

    @Override
    public ServiceLink createScheduler() {
        TelecommClient client = (TelecommClient) getOwner();
        if (client != null) {
            return client.getAlternateDispatcher();
        }
        return null;
    }

    @Override
    public boolean handleRequest(ApiCall call, RequestInfo reqInfo) {
        return true;
    }

    @Override
    public boolean postProcess(ApiCall call, RequestInfo info) {
        long startPick = 0;
        // For example, a timestamp of 255 at elapsed time 1000 logs "[xff] (745ms ago) ".
        info.logBuffer.append("[x").append(Long.toHexString(call.timestamp)).append("] (").append(getElapsed() - call.timestamp).append("ms ago) ");
        if (call instanceof TitledPositionParcel) {
            // A null title drops both the title and its '-', leaving just the PCO tag and the
            // position.
            if (((TitledPositionParcel) call).title != null) {
                info.logBuffer.append(((TitledPositionParcel) call).title).append('-');
            }
            info.logBuffer.append("PCO").append(((TitledPositionParcel) call).position);
        } else if (call instanceof OptionalFlagParcel) {
            info.logBuffer.append("cold SIM ");
            appendBoolean(info.logBuffer, ((OptionalFlagParcel) call).flag);
        } else if (call instanceof QuotaParcel) {
            info.logBuffer.append("OTA ").append(((QuotaParcel) call).quota);
        } else if (call instanceof SizeParcel) {
            info.logBuffer.append("EMM ").append(((SizeParcel) call).height);
            // Without a width, only the height follows the EMM tag.
            if (((SizeParcel) call).width != null) {
                info.logBuffer.append('/').append(((SizeParcel) call).width);
            }
        }
        info.enabled = true;
        if (startPick > 0) {
            info.logBuffer.append(" takes ").append(startPick).append("ms");
        }
        return false;
    }
}
