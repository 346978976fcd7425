/*
 * Loads, deletes or rebuilds setting request records and returns the outcome as a loader that
 * holds the rows, an error and the time the call took. query reads the "settingRequests" table
 * through a ProviderSession in ascending seqNo order, optionally only past a given seqNo, and
 * converts each cursor row into a SettingRequestRow. delete removes rows below a seqNo, and
 * fromBundle builds a single row from a Bundle. query and delete fold in a previousError from an
 * earlier step. delete and fromBundle always append status text to the caller's StringBuilder,
 * while query appends only when columns are missing. The private constructor makes these three
 * static methods the only source of instances.
 */
package com.htc.mobiledata.services;

import android.database.Cursor;
import android.os.Bundle;
import android.os.SystemClock;

import com.htc.apputil.DateFormatter;
import com.htc.apputil.ProviderSession;

import java.util.LinkedList;

class SettingRequestLoader {
    /**
     * The error reported to the caller: query keeps its own failure ahead of previousError, while
     * delete lets previousError win.
     */
    Throwable error;
    /**
     * Holds the call's start time in elapsedRealtime milliseconds while the call runs, and the
     * duration afterwards.
     */
    long elapsedMillis;
    /**
     * Set by query when rows exist but a required column is missing or the lookup failed, meaning
     * none of the rows were read.
     */
    boolean truncated;
    /**
     * SettingRequestRow objects in cursor order; query and fromBundle create the list, and delete
     * leaves it null.
     */
    LinkedList entries;

    private SettingRequestLoader() {
    }

    static SettingRequestLoader query(ProviderSession providerSession, Long afterSeqNo, StringBuilder stringBuilder, Throwable previousError)
    {
        SettingRequestLoader settingRequestLoader = new SettingRequestLoader();
        settingRequestLoader.entries = new LinkedList();
        String selection = null;
        String[] selectionArgs = null;
        // With afterSeqNo given, only larger seqNo values are selected; for example, 41 gives
        // selection "seqNo > ?" with argument "41". A null afterSeqNo sends no selection.
        if(afterSeqNo != null)
        {
            selection = "seqNo".concat(" > ?");
            selectionArgs = new String[1];
            selectionArgs[0] = afterSeqNo.toString();
        }
        // -1 marks a column as not found, the same value Cursor.getColumnIndex returns for an
        // unknown name, so the checks below treat both cases alike.
        int idColumn = -1;
        int seqNoColumn = -1;
        int dateColumn = -1;
        int timeColumn = -1;
        int pidColumn = -1;
        int uidColumn = -1;
        int pkgColumn = -1;
        int userColumn = -1;
        int permissionColumn = -1;
        int privilegeColumn = -1;
        int categoryColumn = -1;
        int slotColumn = -1;
        int hwSlotColumn = -1;
        int phoneTypeColumn = -1;
        int valueColumn = -1;
        int uiGrayOutColumn = -1;
        int count = 0;
        // One formatter is shared by all rows to parse the date column text.
        DateFormatter dateFormatter = new DateFormatter(null);
        settingRequestLoader.elapsedMillis = SystemClock.elapsedRealtime();
        Cursor cursor = null;
        int uiHideColumn;
        try
        {
            // Ascending order makes entries come out with the lowest seqNo first.
            cursor = providerSession.query2("settingRequests", null, selection, selectionArgs, "seqNo".concat(" ASC"));
            if(cursor != null)
            {
                count = cursor.getCount();
                // Columns are resolved only when a first row exists; an empty cursor leaves every
                // index at -1.
                if(count > 0 && cursor.moveToFirst())
                {
                    idColumn = cursor.getColumnIndex("_id");
                    seqNoColumn = cursor.getColumnIndex("seqNo");
                    dateColumn = cursor.getColumnIndex("date");
                    timeColumn = cursor.getColumnIndex("time");
                    pidColumn = cursor.getColumnIndex("pid");
                    uidColumn = cursor.getColumnIndex("uid");
                    pkgColumn = cursor.getColumnIndex("pkg");
                    userColumn = cursor.getColumnIndex("user");
                    permissionColumn = cursor.getColumnIndex("permission");
                    privilegeColumn = cursor.getColumnIndex("privilege");
                    categoryColumn = cursor.getColumnIndex("category");
                    slotColumn = cursor.getColumnIndex("slot");
                    hwSlotColumn = cursor.getColumnIndex("hwSlot");
                    phoneTypeColumn = cursor.getColumnIndex("phoneType");
                    valueColumn = cursor.getColumnIndex("value");
                    uiGrayOutColumn = cursor.getColumnIndex("uiGrayOut");
                    uiHideColumn = cursor.getColumnIndex("uiHide");
                }
                else
                {
                    // uiHideColumn has no initial value, and Java requires it to be assigned on
                    // every path before the check below, which is why this path and the
                    // null-cursor path set it.
                    uiHideColumn = -1;
                    uiGrayOutColumn = -1;
                    valueColumn = -1;
                    phoneTypeColumn = -1;
                    hwSlotColumn = -1;
                    slotColumn = -1;
                    categoryColumn = -1;
                    privilegeColumn = -1;
                    permissionColumn = -1;
                    userColumn = -1;
                    pkgColumn = -1;
                    uidColumn = -1;
                    pidColumn = -1;
                    timeColumn = -1;
                    dateColumn = -1;
                    seqNoColumn = -1;
                    idColumn = -1;
                }
            }
            else
            {
                // A null cursor counts as zero rows and skips both reading and closing.
                count = 0;
                uiHideColumn = -1;
                uiGrayOutColumn = -1;
                valueColumn = -1;
                phoneTypeColumn = -1;
                hwSlotColumn = -1;
                slotColumn = -1;
                categoryColumn = -1;
                privilegeColumn = -1;
                permissionColumn = -1;
                userColumn = -1;
                pkgColumn = -1;
                uidColumn = -1;
                pidColumn = -1;
                timeColumn = -1;
                dateColumn = -1;
                seqNoColumn = -1;
                idColumn = -1;
            }
        }
        catch(Throwable queryError)
        {
            // A failure in query2, getCount, moveToFirst or a column lookup is kept as the error.
            // The cursor may already be open and is still closed below, and indices found before
            // the failure keep their values.
            settingRequestLoader.error = queryError;
            // Assigned here as well so uiHideColumn is defined on this path; -1 marks it missing.
            uiHideColumn = -1;
        }

        if(cursor != null)
        {
            if(count > 0)
            {
                // Reading requires no earlier failure and all twelve required columns; _id, pid,
                // pkg, user and permission may be absent.
                if(settingRequestLoader.error == null && seqNoColumn >= 0 && dateColumn >= 0 && timeColumn >= 0 && uidColumn >= 0 && privilegeColumn >= 0 && categoryColumn >= 0 && slotColumn >= 0 && hwSlotColumn >= 0 && phoneTypeColumn >= 0 && valueColumn >= 0 && uiGrayOutColumn >= 0 && uiHideColumn >= 0)
                {
                    boolean hasNext = true;
                    while(hasNext)
                    {
                        // Each position gets a fresh row. If any read or the date parse throws,
                        // that row is dropped and reading moves on to the next position.
                        SettingRequestRow settingRequestRow = new SettingRequestRow();
                        try
                        {
                            settingRequestRow.id = MobileDataServiceRequest.getLongColumn(cursor, idColumn);
                            settingRequestRow.seqNo = MobileDataServiceRequest.getLongColumn(cursor, seqNoColumn);
                            settingRequestRow.date = dateFormatter.parse(MobileDataServiceRequest.getStringColumn(cursor, dateColumn));
                            settingRequestRow.time = MobileDataServiceRequest.getLongColumn(cursor, timeColumn);
                            settingRequestRow.pid = MobileDataServiceRequest.getLongColumn(cursor, pidColumn);
                            settingRequestRow.uid = MobileDataServiceRequest.getLongColumn(cursor, uidColumn);
                            settingRequestRow.pkg = MobileDataServiceRequest.getStringColumn(cursor, pkgColumn);
                            settingRequestRow.user = MobileDataServiceRequest.getLongColumn(cursor, userColumn);
                            settingRequestRow.permission = MobileDataServiceRequest.getStringColumn(cursor, permissionColumn);
                            settingRequestRow.privilege = MobileDataServiceRequest.getStringColumn(cursor, privilegeColumn);
                            settingRequestRow.category = MobileDataServiceRequest.getStringColumn(cursor, categoryColumn);
                            settingRequestRow.slot = MobileDataServiceRequest.getLongColumn(cursor, slotColumn);
                            settingRequestRow.hwSlot = MobileDataServiceRequest.getLongColumn(cursor, hwSlotColumn);
                            settingRequestRow.phoneType = MobileDataServiceRequest.getLongColumn(cursor, phoneTypeColumn);
                            settingRequestRow.value = MobileDataServiceRequest.getStringColumn(cursor, valueColumn);
                            settingRequestRow.uiGrayOut = MobileDataServiceRequest.getStringColumn(cursor, uiGrayOutColumn);
                            settingRequestRow.uiHide = MobileDataServiceRequest.getStringColumn(cursor, uiHideColumn);
                            settingRequestLoader.entries.add(settingRequestRow);
                        }
                        catch(Throwable ignored)
                        {
                        }
                        // Cleared before moving, so a throwing moveToNext ends the loop instead of
                        // rereading the same row forever.
                        hasNext = false;
                        try
                        {
                            hasNext = cursor.moveToNext();
                        }
                        catch(Throwable ignored)
                        {
                        }
                    }
                }
                else
                {
                    // Log which of the expected columns were found
                    stringBuilder.append(' ');
                    // The row count is written only when it is above one. Then each index goes
                    // between slashes, left empty when missing, in a fixed order that differs from
                    // the lookup order. Example: three rows with seqNo at index 1 and no date
                    // column begin " 3*(1//".
                    if(count > 1)
                    {
                        stringBuilder.append(count);
                        stringBuilder.append('*');
                    }

                    stringBuilder.append('(');
                    if(seqNoColumn >= 0)
                        stringBuilder.append(seqNoColumn);

                    stringBuilder.append('/');
                    if(dateColumn >= 0)
                        stringBuilder.append(dateColumn);

                    stringBuilder.append('/');
                    if(timeColumn >= 0)
                        stringBuilder.append(timeColumn);

                    stringBuilder.append('/');
                    if(pidColumn >= 0)
                        stringBuilder.append(pidColumn);

                    stringBuilder.append('/');
                    if(uidColumn >= 0)
                        stringBuilder.append(uidColumn);

                    stringBuilder.append('/');
                    if(pkgColumn >= 0)
                        stringBuilder.append(pkgColumn);

                    stringBuilder.append('/');
                    if(userColumn >= 0)
                        stringBuilder.append(userColumn);

                    stringBuilder.append('/');
                    if(idColumn >= 0)
                        stringBuilder.append(idColumn);

                    stringBuilder.append('/');
                    if(permissionColumn >= 0)
                        stringBuilder.append(permissionColumn);

                    stringBuilder.append('/');
                    if(privilegeColumn >= 0)
                        stringBuilder.append(privilegeColumn);

                    stringBuilder.append('/');
                    if(categoryColumn >= 0)
                        stringBuilder.append(categoryColumn);

                    stringBuilder.append('/');
                    if(slotColumn >= 0)
                        stringBuilder.append(slotColumn);

                    stringBuilder.append('/');
                    if(hwSlotColumn >= 0)
                        stringBuilder.append(hwSlotColumn);

                    stringBuilder.append('/');
                    if(phoneTypeColumn >= 0)
                        stringBuilder.append(phoneTypeColumn);

                    stringBuilder.append('/');
                    if(valueColumn >= 0)
                        stringBuilder.append(valueColumn);

                    stringBuilder.append('/');
                    if(uiGrayOutColumn >= 0)
                        stringBuilder.append(uiGrayOutColumn);

                    stringBuilder.append('/');
                    if(uiHideColumn >= 0)
                        stringBuilder.append(uiHideColumn);

                    stringBuilder.append(')');
                    // Marks that rows existed but none were read.
                    settingRequestLoader.truncated = true;
                }
            }

            // A failure from this query outranks previousError, which is used only when nothing
            // failed here.
            if(settingRequestLoader.error == null)
                settingRequestLoader.error = previousError;

            try
            {
                // Every opened cursor is closed, whether its rows were read, skipped or the lookup
                // failed; a close failure is recorded only if no other error exists.
                cursor.close();
            }
            catch(Throwable closeError)
            {
                if(settingRequestLoader.error == null)
                    settingRequestLoader.error = closeError;
            }
        }
        else
        {
            // With no cursor, previousError is used unless the query itself failed.
            if(settingRequestLoader.error == null)
                settingRequestLoader.error = previousError;
        }
        // Turns the stored start time into the call's duration; for example, a start at 10000 and
        // an end at 10035 give 35.
        settingRequestLoader.elapsedMillis = SystemClock.elapsedRealtime() - settingRequestLoader.elapsedMillis;
        return settingRequestLoader;
    }

    static SettingRequestLoader delete(ProviderSession
                    providerSession, Long beforeSeqNo, StringBuilder
                    stringBuilder, Throwable previousError)
    {
        SettingRequestLoader settingRequestLoader = new SettingRequestLoader();
        String selection;
        String[] selectionArgs;
        // Rows with no seqNo are removed along with those below the bound: beforeSeqNo 50 gives
        // "seqNo IS NULL OR seqNo < ?" with argument "50".
        if(beforeSeqNo != null)
        {
            StringBuilder selectionBuilder = new StringBuilder();
            selection = selectionBuilder.append("seqNo").
            append(" IS NULL OR ").
            append("seqNo").
            append(" < ?").
            toString();
            selectionArgs = new String[1];
            selectionArgs[0] = beforeSeqNo.toString();
        }
        else
        {
            // Without a bound, delete2 receives neither a selection nor arguments.
            selectionArgs = null;
            selection = null;
        }

        Integer deletedRows = null;
        settingRequestLoader.elapsedMillis = SystemClock.elapsedRealtime();
        try
        {
            // deletedRows stays null if delete2 throws, and the status text then shows 'E'.
            deletedRows = providerSession.delete2("settingRequests", selection, selectionArgs);
        }
        catch(Throwable deleteError)
        {
            settingRequestLoader.error = deleteError;
        }

        settingRequestLoader.elapsedMillis = SystemClock.elapsedRealtime() - settingRequestLoader.elapsedMillis;
        // Unlike in query, a previousError replaces any failure from this delete.
        if(previousError != null)
            settingRequestLoader.error = previousError;

        // The status text is " rm", then the count or 'E', a dash and the duration; for example,
        // four rows removed in 12 ms give " rm4-12".
        stringBuilder.append(" rm");
        if(deletedRows != null)
            stringBuilder.append(deletedRows);
        else
            stringBuilder.append('E');

        stringBuilder.append('-');
        stringBuilder.append(settingRequestLoader.elapsedMillis);
        return settingRequestLoader;
    }

    static SettingRequestLoader fromBundle(Bundle bundle, StringBuilder stringBuilder)
    {
        SettingRequestLoader settingRequestLoader = new SettingRequestLoader();
        settingRequestLoader.entries = new LinkedList();
        // The marker is written even for a null bundle, which yields an empty entries list.
        stringBuilder.append(" bundle");
        if(bundle != null)
        {
            DateFormatter dateFormatter = new DateFormatter(null);
            // Bundle.getLong returns 0 for a missing key, so absent numbers become 0 instead of
            // null. Absent strings stay null, and id is never set.
            SettingRequestRow settingRequestRow = new SettingRequestRow();
            // Any exception while filling drops the only row and leaves entries empty; this method
            // never sets error or elapsedMillis.
            try
            {
                settingRequestRow.seqNo = Long.valueOf(bundle.getLong("seqNo"));
                settingRequestRow.date = dateFormatter.parse(bundle.getString("date"));
                settingRequestRow.time = Long.valueOf(bundle.getLong("time"));
                settingRequestRow.pid = Long.valueOf(bundle.getLong("pid"));
                settingRequestRow.uid = Long.valueOf(bundle.getLong("uid"));
                settingRequestRow.pkg = bundle.getString("pkg");
                settingRequestRow.user = Long.valueOf(bundle.getLong("user"));
                settingRequestRow.permission = bundle.getString("permission");
                settingRequestRow.privilege = bundle.getString("privilege");
                settingRequestRow.category = bundle.getString("category");
                settingRequestRow.slot = Long.valueOf(bundle.getLong("slot"));
                settingRequestRow.hwSlot = Long.valueOf(bundle.getLong("hwSlot"));
                settingRequestRow.phoneType = Long.valueOf(bundle.getLong("phoneType"));
                settingRequestRow.value = bundle.getString("value");
                settingRequestRow.uiGrayOut = bundle.getString("uiGrayOut");
                settingRequestRow.uiHide = bundle.getString("uiHide");
                settingRequestLoader.entries.add(settingRequestRow);
            }
            catch(Throwable ignored)
            {
            }
        }
        return settingRequestLoader;
    }
}
