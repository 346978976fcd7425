/*
 * Holds one setting request record, filled by SettingRequestLoader from a cursor row or a Bundle,
 * and renders it as a one-line log string. toString shows the sequence number, category, slot
 * details, value and UI flags, then caller details when any are present, and ends with the
 * record's age or its date. parseBooleans and isUidOrPlatformKey are small helpers over flag
 * strings and the permission field.
 */
package com.htc.mobiledata.services;

import android.os.SystemClock;
import android.text.TextUtils;

import com.htc.apputil.DateFormatter;

import java.util.Date;

class SettingRequestRow
{
    Date date;
    Long seqNo;
    /**
     * An elapsedRealtime stamp in milliseconds; toString subtracts it from the current
     * elapsedRealtime to show the record's age.
     */
    Long time;
    Long pid;
    Long uid;
    String pkg;
    Long user;
    String permission;
    String privilege;
    String category;
    Long slot;
    Long hwSlot;
    Long phoneType;
    String value;
    String uiGrayOut;
    String uiHide;
    Long id;

    static Boolean[] parseBooleans(String flags)
    {
        Boolean[] result = null;
        if(flags != null)
        {
            int length = flags.length();
            result = new Boolean[length];
            for(int i = 0; i < length; i++)
            {
                char charAt = flags.charAt(i);
                // Characters other than '0' and '1' leave that slot null; for example, "1x0" gives
                // [TRUE, null, FALSE]. A null string gives a null array.
                if(charAt == '0')
                    result[i] = Boolean.FALSE;
                else if(charAt == '1')
                    result[i] = Boolean.TRUE;
            }
        }
        return result;
    }

    private static void appendValue(StringBuilder stringBuilder, Long value, boolean hex, String fallback)
    {
        if(value != null)
        {
            if(hex)
                stringBuilder.append(Long.toHexString(value));
            else
                stringBuilder.append(value);
        }
        else
            stringBuilder.append(fallback);
    }

    @Override
    public String toString()
    {
        StringBuilder stringBuilder = new StringBuilder();
        // Example: seqNo 7, category "data", slot 1, value "1" and no caller fields give
        // "7:data(1,,):1,, @" followed by the age or date. A null seqNo prints "null".
        stringBuilder.append(seqNo);

        stringBuilder.append(':');
        if(category != null)
            stringBuilder.append(category);
        else
            stringBuilder.append('-');

        if(slot != null || hwSlot != null || phoneType != null)
        {
            stringBuilder.append('(');
            appendValue(stringBuilder, slot, true, "");
            stringBuilder.append(',');
            appendValue(stringBuilder, hwSlot, true, "");
            stringBuilder.append(',');
            appendValue(stringBuilder, phoneType, true, "");
            stringBuilder.append(')');
        }

        stringBuilder.append(':');
        if(value != null)
            stringBuilder.append(value);

        stringBuilder.append(',');
        if(uiGrayOut != null)
            stringBuilder.append(uiGrayOut);

        stringBuilder.append(',');
        if(uiHide != null)
            stringBuilder.append(uiHide);

        if(pid != null || uid != null || user != null || permission != null)
        {
            stringBuilder.append(" [");
            appendValue(stringBuilder, uid, false, "");
            stringBuilder.append('/');
            appendValue(stringBuilder, pid, false, "");
            stringBuilder.append('/');
            appendValue(stringBuilder, user, true, "");
            if(privilege != null)
            {
                stringBuilder.append('(');
                stringBuilder.append(privilege);
                stringBuilder.append(')');
            }
            if(permission != null)
            {
                stringBuilder.append('/');
                // Strip a known permission prefix
                String shortPermission = permission;
                // Each matching prefix overwrites the result, computed from the full permission,
                // so with overlapping prefixes the last match in PERMISSIONS decides. A permission
                // equal to a prefix leaves only the '/'.
                for(String prefix: MobileDataServiceRequest.PERMISSIONS)
                {
                    if((prefix != null) && (prefix.length() != 0))
                    {
                        if(permission.startsWith(prefix))
                            shortPermission = permission.substring(prefix.length());
                    }
                }
                if(shortPermission.length() != 0)
                {
                    stringBuilder.append(shortPermission);
                }
            }
            stringBuilder.append(']');
        }
        stringBuilder.append(" @");
        if(time != null)
        {
            stringBuilder.append('x');
            // time takes precedence over date. The age is written as 'x' plus hex milliseconds,
            // with '-' for a stamp in the future; for example, 4096 ms ago gives "x1000".
            long age = SystemClock.elapsedRealtime() - time;
            if(age < 0)
            {
                stringBuilder.append('-');
                age = -age;
            }
            stringBuilder.append(Long.toHexString(age));
        }
        else if(date != null)
            stringBuilder.append(new DateFormatter(null).formatLog(date));
        return stringBuilder.toString();
    }

    final boolean isUidOrPlatformKey()
    {
        // Compares the permission text exactly; a null permission matches neither value.
        return TextUtils.equals(permission, "uid") || TextUtils.equals(permission, "platformKey");
    }
}
