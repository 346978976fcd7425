/*
 * Exposes DbTable operations as public methods, each passing its arguments unchanged to the
 * superclass and returning the result. The operations are: getting the table name; dropping or
 * creating the table on an SQLiteDatabase, both with a Throwable result type; building
 * ContentValues from a KeyManager, a TableSchema and field names; and querying into a LinkedList,
 * either through a ProviderSession path or directly on a database.
 */
package com.htc.apputil;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.LinkedList;

public class ModelTable extends DbTable {

    public ModelTable(Class model, String name) {
        super(model, name);
    }

    public String getTableName() {
        return super.getTableName();
    }

    public Throwable dropTable(SQLiteDatabase db) {
        return super.dropTable(db);
    }

    public Throwable createTable(SQLiteDatabase db) {
        return super.createTable(db);
    }

    public ContentValues buildContentValues(KeyManager keys, TableSchema schema, String[] fields) {
        return super.buildContentValues(keys, schema, fields);
    }

    public LinkedList queryWithProvider(ProviderSession provider, String path, KeyManager keys, String[] fields, String[] populate, String where, String[] args, String orderBy) {
        return super.queryWithProvider(provider, path, keys, fields, populate, where, args, orderBy);
    }

    public LinkedList queryWithBuilder(SQLiteDatabase db, boolean db_, KeyManager keys, String[] fields, String[] populate, String where, String[] args, String orderBy) {
        return super.queryWithBuilder(db, db_, keys, fields, populate, where, args, orderBy);
    }
}
