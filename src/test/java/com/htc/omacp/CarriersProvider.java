/*
 * Stands in for the telephony APN provider with one in-memory carriers table. Queries, inserts and
 * deletes go straight to that table. An update whose path ends in preferapn only records the
 * chosen apn_id in preferredApn, where the tests read it.
 */
package com.htc.omacp;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/** The platform's APN table (content://telephony/carriers) as the device holds it, for the host. */
public class CarriersProvider extends ContentProvider {
    SQLiteDatabase db;
    /**
     * The last apn_id written to the preferapn path, as a string; null until one is set.
     */
    String preferredApn;

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database, so each provider instance starts with an empty
        // table.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE carriers (_id INTEGER PRIMARY KEY, name TEXT, apn TEXT, proxy TEXT,"
                + " port TEXT, mmsproxy TEXT, mmsport TEXT, user TEXT, server TEXT, password TEXT,"
                + " mmsc TEXT, protocol TEXT, roaming_protocol TEXT, mvno_match_data TEXT,"
                + " mvno_type TEXT, type TEXT, authtype INTEGER, mcc TEXT, mnc TEXT, numeric TEXT,"
                + " current INTEGER, operator TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        return db.query("carriers", projection, selection, args, null, null, order);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The returned URI ends with the new row id, or with -1 if the insert failed.
        return ContentUris.withAppendedId(uri, db.insert("carriers", null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        if ("preferapn".equals(uri.getLastPathSegment())) {
            preferredApn = values.getAsString("apn_id");
            return 1;
        }
        if (selection != null) {
            return db.update("carriers", values, selection, args);
        }
        // Without a selection, the row is chosen by the id at the end of the URI.
        return db.update("carriers", values, "_id = ?", new String[] {uri.getLastPathSegment()});
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete("carriers", selection, args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
