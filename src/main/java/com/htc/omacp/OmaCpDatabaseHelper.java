/*
 * Creates and opens the local SQLite file that stores received provisioning messages in one table.
 * Each row holds a MIME type, the WSP header and body, security and configuration fields, a MAC
 * and the IMSI it arrived under. deleteEntriesForOtherImsi prunes the table to a single IMSI.
 */
package com.htc.omacp;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.htc.omacp.util.Logger;

public class OmaCpDatabaseHelper extends SQLiteOpenHelper {

    private Context context;

    private static final String DB_NAME = "omacp.db";

    private static final int DB_VERSION = 1;

    public OmaCpDatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE omacp ("
                + "_id INTEGER PRIMARY KEY,"
                + "mimeType TEXT,"
                + "wspHeader TEXT,"
                + "wspBody TEXT,"
                + "SEC INTEGER," 
                + "configType INTEGER,"
                + "MAC TEXT,"
                + "IMSI TEXT);");
    }

    /**
     * A null imsi deletes nothing. Rows whose IMSI column is NULL also stay, because in SQL a
     * comparison with NULL is never true. The database is closed after the delete.
     */
    void deleteEntriesForOtherImsi(String imsi) {
        if (imsi != null) {
            SQLiteDatabase db = getWritableDatabase();
            db.delete("omacp", "IMSI!=?",
                    new String[] {
                        imsi
            });
            db.close();
        }
    }

    /**
     * An empty body replaces SQLiteOpenHelper's default handling, which throws on a downgrade, so
     * an older helper opens a newer file and leaves its schema unchanged.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.warn("OmaCpDatabaseHelper", "Upgrading database from version "
                + oldVersion
                + " to "
                + newVersion
                + ".");
        // Dropping the table and recreating it loses every stored row on any version increase.
        db.execSQL("DROP TABLE IF EXISTS omacp");
        onCreate(db);

    }

}
