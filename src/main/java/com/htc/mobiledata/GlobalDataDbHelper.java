/*
 * Opens globaldata.db for MobileDataGlobalProvider and passes the create, upgrade and downgrade
 * callbacks of SQLiteOpenHelper to an optional status table helper and an optional schema
 * upgrader. The schema version comes from MobileDataDatabase.getVersion(), so a stored version
 * below or above it leads to onUpgrade or onDowngrade. Each callback builds one log line naming
 * the steps run and the milliseconds spent. A Throwable returned by a helper is logged with that
 * line instead of being thrown.
 */
package com.htc.mobiledata;

import android.content.Context;
import android.database.DefaultDatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.SystemClock;
import android.util.Log;

import com.htc.apputil.ProviderTable;
import com.htc.mobiledata.providers.MobileDataDatabase;

class GlobalDataDbHelper extends SQLiteOpenHelper {

    private ProviderTable             statusHelper;
    private MobileDataDatabase        upgrader;
    final MobileDataGlobalProvider      provider;

    public GlobalDataDbHelper(MobileDataGlobalProvider  provider,
            Context  context,
            ProviderTable  statusHelper,
            MobileDataDatabase  upgrader) {

        // Passing DefaultDatabaseErrorHandler gives the platform's standard handling when the
        // database file is found corrupt.
        super(context,
            "globaldata.db", null,
            MobileDataDatabase.getVersion(),
            new DefaultDatabaseErrorHandler());

        this.provider     = provider;
        this.statusHelper = statusHelper;
        this.upgrader     = upgrader;
    }

    @Override
    public void  onCreate(SQLiteDatabase  db) {
        StringBuilder  sb = new StringBuilder();
        sb.append("db onCreate()");
        // The opening message appears only in verbose or debug mode; the summary at the end of
        // onCreate is logged every time.
        if (MobileDataGlobalProvider.isVerbose() || MobileDataGlobalProvider.isDebugEnabled()) {
            Log.d("MdProvGlob", sb.toString());
        }

        final long  startTime = SystemClock.elapsedRealtime();
        Throwable       thr = null;
        if (statusHelper != null) {
            // The status table is created first; the upgrader then gets its Throwable and returns
            // the one that is finally logged, so it can keep or replace the earlier error.
            thr = statusHelper.createTable(db);
            sb.append(" status");
        }
        if (upgrader != null) {
            thr = upgrader.onCreateDb(db, sb, thr);
            sb.append(" db");
        }
        sb.append(' ').append(SystemClock.elapsedRealtime() - startTime).append("ms");
        Log.d("MdProvGlob", sb.toString(), thr);
    }

    @Override
    public void  onUpgrade(SQLiteDatabase  db, int  oldVersion, int  newVersion) {
        StringBuilder  sb = new StringBuilder();
        sb.append("db upgrade ");
        // e.g. an upgrade from 3 to 4 that takes 12 ms logs "db upgrade 3 -> 4", then any text the
        // upgrader appended, then " db 12ms".
        sb.append(oldVersion).append(" -> ").append(newVersion);

        final long  startTime = SystemClock.elapsedRealtime();
        Throwable       thr = null;
        if (upgrader != null) {
            // A version change only calls the upgrader; the status helper takes no part here.
            thr = upgrader.onUpgradeDb(db, oldVersion, newVersion, sb, thr);
            sb.append(" db");
        }
        sb.append(' ').append(SystemClock.elapsedRealtime() - startTime).append("ms");
        Log.d("MdProvGlob", sb.toString(), thr);
    }

    @Override
    public void  onDowngrade(SQLiteDatabase  db, int  oldVersion, int  newVersion) {
        StringBuilder  sb = new StringBuilder();
        sb.append("db downgrade ");
        sb.append(oldVersion).append(" -> ").append(newVersion);

        final long  startTime = SystemClock.elapsedRealtime();
        Throwable       thr = null;
        if (upgrader != null) {
            thr = upgrader.onDowngradeDb(db, oldVersion, newVersion, sb, thr);
        }
        sb.append(' ').append(SystemClock.elapsedRealtime() - startTime).append("ms");
        Log.d("MdProvGlob", sb.toString(), thr);
    }
}
