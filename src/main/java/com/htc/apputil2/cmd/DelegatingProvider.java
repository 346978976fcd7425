/*
 * Adapts path-based session calls to the host owner's DataStore. Each of the five data methods
 * turns the path into a Uri with buildUri, passes the other arguments unchanged to the matching
 * delegate method and returns that method's result.
 */
package com.htc.apputil2.cmd;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.htc.apputil2.DataStore;
import com.htc.apputil2.ProviderHost;
import com.htc.apputil2.ProviderSession;

class DelegatingProvider extends ProviderSession
{
    /**
     * Set once in the constructor from the host's owner, and every data operation goes to it.
     */
    private DataStore delegate;

    DelegatingProvider (ProviderHost host)
    {
        super(host.getContext(), host.tag, Boolean.FALSE);

        this.delegate = host.getOwner();
    }

    /**
     * Every data method is synchronized, so calls on one instance run one at a time while the
     * delegate works.
     */
    @Override
    public synchronized Cursor query3 (String path, String[] projection, String selection, String[] values, String sortOrder)
    {
        return this.delegate.query(buildUri(path), projection, selection, values, sortOrder);
    }

    @Override
    public synchronized Uri insert3 (String path, ContentValues values)
    {
        return this.delegate.insert(buildUri(path), values);
    }

    @Override
    public synchronized int bulkInsert3 (String path, ContentValues[] values)
    {
        return this.delegate.bulkInsert(buildUri(path), values);
    }

    @Override
    public synchronized int update4 (String path, ContentValues values, String selection, String[] args)
    {
        return this.delegate.update(buildUri(path), values, selection, args);
    }

    @Override
    public synchronized int delete3 (String path, String selection, String[] args)
    {
        return this.delegate.delete(buildUri(path), selection, args);
    }

}
