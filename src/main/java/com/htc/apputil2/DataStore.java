package com.htc.apputil2;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;

import java.io.FileDescriptor;
import java.io.PrintWriter;

import lombok.SneakyThrows;

/**
 * A content provider made of the components its ProviderRecord lists. Each call goes to the
 * component filed under the URI's path; a path no component serves is refused. The database is
 * created and upgraded through the components' PROVIDER_VERSION_CHANGE.
 */
public class DataStore extends ContentProvider {

    private ProviderHost host;
    private ProviderRecord record;
    private Boolean exported;

    /**
     * Derived classes describe the provider here.
     */
    public ProviderRecord getProviderRecord() {
        return null;
    }

    /**
     * The components of a store class, filed by path, for a caller outside the provider (a
     * messenger receiver): an instance of the class is attached to the context, which creates them.
     */
    @SneakyThrows
    public static ArrayMap createStore(Class storeClass, Context context) {
        DataStore store = (DataStore)storeClass.getDeclaredConstructor().newInstance();
        store.attachInfo(context, null);
        return (store.host != null) ? store.host.components : null;
    }

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        exported = (info != null) ? info.exported : null;
        super.attachInfo(context, info);
    }

    @Override
    public boolean onCreate() {
        record = getProviderRecord();
        if (record == null) {
            return false;
        }
        host = new ProviderHost(null);
        host.owner = this;
        host.tag = record.name;
        host.exported = exported;
        host.providerClass = record.providerClass;
        host.components = new ArrayMap();
        host.lock = new ReadWriteLockHolder(0, record.authority);
        host.helper = new SQLiteOpenHelper(getContext(), record.label, null, record.version) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                changeVersion(db, null, record.version);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                changeVersion(db, oldVersion, newVersion);
            }
        };
        for (Object entry : record.entries) {
            ((OperationHandler)entry).invoke(Operation.INIT, host, host.components);
        }
        // open (create or upgrade) the database now, before any call holds the store's lock
        host.getWritableDb();
        return true;
    }

    private void changeVersion(SQLiteDatabase db, Integer oldVersion, int newVersion) {
        host.opening = db;
        try {
            for (Object entry : record.entries) {
                try {
                    ((OperationHandler)entry).invoke(Operation.PROVIDER_VERSION_CHANGE, oldVersion, newVersion);
                } catch (UnsupportedOperationException noTables) {
                    // a component without tables of its own
                }
            }
        } finally {
            host.opening = null;
        }
    }

    private OperationHandler route(Uri uri) {
        Object handler = host.resolveRequest(uri);
        if (!(handler instanceof OperationHandler)) {
            throw new IllegalArgumentException("unknown uri " + uri);
        }
        return (OperationHandler)handler;
    }

    @Override
    public String getType(Uri uri) {
        return (String)route(uri).invoke(Operation.PROVIDER_MIMETYPE, uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return (Cursor)route(uri).invoke(Operation.PROVIDER_QUERY, uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return (Uri)route(uri).invoke(Operation.PROVIDER_INSERT, uri, values);
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        Object count = route(uri).invoke(Operation.PROVIDER_INSERT, uri, values);
        return (count instanceof Integer) ? (Integer)count : 0;
    }

    @Override
    public String[] getStreamTypes(Uri uri, String mimeTypeFilter) {
        return (String[])route(uri).invoke(Operation.PROVIDER_STREAM_MIMETYPE, uri, mimeTypeFilter);
    }

    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) {
        return (AssetFileDescriptor)route(uri).invoke(Operation.PROVIDER_STREAM_ACCESS, uri, mimeTypeFilter, opts);
    }

    // without values an update is a delete
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Object count = route(uri).invoke(Operation.PROVIDER_UPDATE, uri, values, selection, selectionArgs);
        return (count instanceof Integer) ? (Integer)count : 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return update(uri, null, selection, selectionArgs);
    }

    // each component prints its own tables
    @Override
    public void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        for (Object entry : record.entries) {
            try {
                ((OperationHandler)entry).invoke(Operation.PROVIDER_DUMP, writer);
            } catch (UnsupportedOperationException nothingToDump) {
                // a component that does not dump
            }
        }
    }
}
