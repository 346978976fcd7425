package com.htc.apputil2;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.LinkedList;

/**
 * Model of Data Store Table<br>
 */
public class DbTable extends DbTable2 {
    /**
     * Every method here forwards its arguments unchanged to the same method of DbTable2, so the
     * behaviour and return values come from there.
     */
    public DbTable(Class clz, String harness) {
        super(clz, harness) ;
    }

    public String resolveTableName() {
        return super.resolveTableName();
    }

    /** Drop current table from database */
    public Throwable dropTable(SQLiteDatabase db) {
        return super.dropTable(db);
    }
    /** Create current table in database */
    public Throwable createTable(SQLiteDatabase db) {
        return super.createTable(db);
    }

    /** Convert 'entity' to ContentValues with 'cryptoKey' and keep only property in 'schema' */
    public ContentValues buildContentValues(KeyStoreCrypto cryptoKey, Schema schema, String[] columnsToEncrypt) {
        return super.buildContentValues(cryptoKey, schema, columnsToEncrypt);
    }
    /**
     * The columns to leave out come before selection, and selectionArgs after it.
     */
    public LinkedList queryCursor(ProviderSession dataSession, String tableName, KeyStoreCrypto cryptoKey, String[] columnNames, String[] excludeColumns, String selection, String[] selectionArgs, String orderBy) {
        return super.queryCursor(dataSession, tableName, cryptoKey, columnNames, excludeColumns, selection, selectionArgs, orderBy);
    }
    /**
     * The order is the same here: excludeColumns, selection, selectionArgs, then orderBy and limitClause.
     */
    public LinkedList queryDatabase(SQLiteDatabase db, boolean distinct, KeyStoreCrypto cryptoKey, String[] columnNames, String[] excludeColumns, String selection, String[] selectionArgs, String orderBy, String limitClause) {
        return super.queryDatabase(db, distinct, cryptoKey, columnNames, excludeColumns, selection, selectionArgs, orderBy, limitClause);
    }
}
