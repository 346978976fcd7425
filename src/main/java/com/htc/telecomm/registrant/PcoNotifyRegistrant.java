/*
 * Describes a reflective subscription to PCO notifications on the internal RIL class, using the
 * handler, int, object registration and handler-only unregistration. Each event's byte array is
 * reduced to one unsigned byte, stored as the position of a titled position parcel whose title is
 * null.
 */
package com.htc.telecomm.registrant;

import android.os.Bundle;
import android.os.Handler;

import com.htc.apputil2.ApiCall;
import com.htc.apputil2.ReflectionUtil;
import com.htc.telecomm.parcel.TitledPositionParcel;

import java.util.LinkedList;

public class PcoNotifyRegistrant extends RegistrantEvent {
    @Override
    public Class getTargetClass() {
        ReflectionUtil utility = new ReflectionUtil(null, null);
        Class target = utility.loadClass("com.android.internal.telephony.RIL");
        return target;
    }

    @Override
    public String buildPathSegment(boolean register, LinkedList params) {
        String methodName;
        if (register) {
            methodName = "registerForPCONotify";
            params.add(Handler.class);
            params.add(int.class);
            params.add(Object.class);
        } else {
            methodName = "unregisterForPCONotify";
            params.add(Handler.class);
        }
        return methodName;
    }

    @Override
    public ApiCall[] getRequests(Long timestamp, Bundle params, StringBuilder trace) {
        ApiCall[] values = null;
        TitledPositionParcel parcel = new TitledPositionParcel(getRegistrantTag());
        byte[] bytearray = params.getByteArray("ByteArray");
        // a 260-byte buffer holds the value at index 4, otherwise byte 5 gives its offset past index 5
        if ((bytearray != null) && (bytearray.length == 260)) {
            values = new ApiCall[1];
            // Converts the signed byte to the range 0..255; for example, -1 becomes 255 and 100
            // stays 100.
            parcel.position = (((bytearray[4] >= 0) ? bytearray[4] : (0x100 + bytearray[4])) & 0xff);
            parcel.title = null;
            values[0] = parcel;
        } else if ((bytearray != null) && (bytearray.length > 9)) {
            values = new ApiCall[1];
            // For example, byte 5 equal to 3 in a 12-byte buffer gives offset 8, so byte 8 is
            // read. When byte 5 is zero or negative, or points past the end, the offset is -1 and
            // the returned array holds only null. Buffers of 1 to 9 bytes give null.
            int len = bytearray[5];
            int offset = (len > 0) && ((len + 5) < bytearray.length) ? 5 + len : -1;
            if (offset > 0) {
                parcel.position = (((bytearray[offset] >= 0) ? bytearray[offset] : (0x100 + bytearray[offset])) & 0xff);
                parcel.title = null;
                values[0] = parcel;
            }
        }
        return values;
    }
}
