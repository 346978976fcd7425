package com.htc.apputil2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * What a provider's components share: the owning DataStore, its authority (tag), the components
 * by path, the database and a read/write lock handed out as tokens. Each call gets a copy
 * (CallRequest) that shares all of these with the DataStore's own host.
 */
public class ProviderHost {

    public String tag;
    public Boolean exported;
    DataStore owner;
    ArrayMap components;
    SQLiteOpenHelper helper;
    ReadWriteLockHolder lock;
    // the MultiUserForwardReceiver that relays change notices to the current user
    Class providerClass;
    // the database while the helper creates or upgrades it
    SQLiteDatabase opening;

    public ProviderHost(ProviderHost owner) {
        if (owner != null) {
            this.tag = owner.tag;
            this.exported = owner.exported;
            this.owner = owner.owner;
            this.components = owner.components;
            this.helper = owner.helper;
            this.lock = owner.lock;
            this.providerClass = owner.providerClass;
            this.opening = owner.opening;
        }
    }

    public Context getContext() {
        return owner.getContext();
    }

    public DataStore getOwner() {
        return owner;
    }

    /**
     * The component filed under the longest leading part of the URI's path, or null.
     */
    public Object resolveRequest(Uri uri) {
        Object handler = null;
        String path = (uri != null) ? uri.getPath() : null;
        while ((handler == null) && (path != null) && (path.length() > 1)) {
            handler = components.get(path);
            int end = path.lastIndexOf('/');
            path = (end > 0) ? path.substring(0, end) : null;
        }
        return handler;
    }

    public void checkNotifyChange(Uri uri) {
        new MultiUserNotifier(getContext()).notifyChangeSafely(uri, providerClass);
    }

    // a write lock when asked, else no token
    public Object begin(boolean locked) {
        return locked ? lock.acquireWriteLock() : null;
    }

    // a read lock when asked, else no token
    public Object enter(boolean locked) {
        return locked ? lock.acquireReadLock() : null;
    }

    public void leave(Object token) {
        lock.releaseLock(token);
    }

    public Object takeCached(boolean locked) {
        return enter(locked);
    }

    public void putCached(Object token) {
        leave(token);
    }

    public SQLiteDatabase getReadableDb() {
        return (opening != null) ? opening : helper.getReadableDatabase();
    }

    public SQLiteDatabase getWritableDb() {
        return (opening != null) ? opening : helper.getWritableDatabase();
    }
}
