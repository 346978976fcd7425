package com.htc.mobiledata.services;

import android.database.Cursor;

import com.htc.apputil.ServiceRequest;
import com.htc.apputil.WorkRequest;

/**
 * Turns the logged setting requests of the settingRequests table into data and roaming requests.
 * Each boot-up or data setting change runs in a new SettingRequestTask.
 */
public class MobileDataServiceRequest extends ServiceRequest._ServiceComponent {
    /** Permission prefixes left out of the logged rows. */
    static final String[] PERMISSIONS = { "android.permission", "com.htc.permission" };

    private static final Class<?>[] settingRequestTypes = new Class<?>[] {
        ServiceRequest._ServiceComponent.BootUpRequest.class,
        RqojDataSettingChanged.class,
    };

    @Override
    public String getLogTag() {
        return "MdScSetReq";
    }

    @Override
    protected Class<?>[] getRequestTypes() {
        return settingRequestTypes;
    }

    @Override
    public WorkRequest createTask() {
        return new SettingRequestTask(this);
    }

    /** A missing column or a null value gives null. */
    static Long getLongColumn(Cursor cursor, int column) {
        return column >= 0 && !cursor.isNull(column) ? Long.valueOf(cursor.getLong(column)) : null;
    }

    /** A missing column or a null value gives null. */
    static String getStringColumn(Cursor cursor, int column) {
        return column >= 0 && !cursor.isNull(column) ? cursor.getString(column) : null;
    }
}
