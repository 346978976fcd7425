/*
 * Runs a DataStore content provider whose record lists HistoryCmd and a Notes PermissionProvider.
 * Resolver calls are routed by the first path segment to the component with that base path. Notes
 * answers each allowed call by placing a value in CallRequest.result, and the resolver returns
 * that value to the caller. The tests cover routing, refusal of an unknown path, and refusal of a
 * call made from another uid.
 */
package com.htc.apputil2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Process;

import org.robolectric.RuntimeEnvironment;

import com.htc.apputil2.cmd.CallRequest;
import com.htc.apputil2.cmd.HistoryCmd;
import com.htc.apputil2.cmd.PermissionProvider;

import java.util.LinkedList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;

/** A DataStore routing calls by path to its PermissionProvider components. */
@RunWith(RobolectricTestRunner.class)
public class DataStoreTest {
    static final String AUTHORITY = "com.htc.test.store";
    /**
     * The path "/notes/7" starts with Notes' base path "notes", so calls to this Uri are routed to
     * Notes.
     */
    static final Uri NOTES = Uri.parse("content://" + AUTHORITY + "/notes/7");

    /** Answers each call with the hook that took it; other apps are not allowed. */
    public static class Notes extends PermissionProvider {
        @Override public String getBasePath() { return "notes"; }
        /**
         * Returns a one-row cursor naming the hook and the request's path, so the test can see
         * which hook handled the query and with what path.
         */
        @Override public boolean queryAllowed(CallRequest r, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] { "hook", "path" });
            c.addRow(new Object[] { "query", r.uri.getPath() });
            r.result = c;
            return true;
        }
        @Override public boolean insertAllowed(CallRequest r, ContentValues values) {
            // For name "a" the result is NOTES with "a" appended, which is exactly what the insert
            // assertion expects.
            r.result = Uri.withAppendedPath(r.uri, values.getAsString("name"));
            return true;
        }
        @Override public boolean updateAllowed(CallRequest r, ContentValues values, String s, String[] a) {
            // A non-null values set gives 1, the update count the test expects. The delete in the
            // same test expects 2, the value this null branch gives.
            r.result = (values == null) ? 2 : 1;
            return true;
        }
    }

    public static class Store extends DataStore {
        @Override public ProviderRecord getProviderRecord() {
            ProviderRecord record = new ProviderRecord();
            // authority and name are set as shown; AUTHORITY, the Uri authority the tests use,
            // goes in name.
            record.authority = "TestStore";
            record.name = AUTHORITY;
            record.entries = new LinkedList();
            record.entries.add(new HistoryCmd());
            record.entries.add(new Notes());
            record.label = "test.db";
            record.version = 1;
            return record;
        }
    }

    ContentResolver resolver;

    @Before
    public void setUp() {
        // Registers the provider under AUTHORITY, so the application's resolver routes the tests'
        // content Uris to it.
        Robolectric.buildContentProvider(Store.class).create(AUTHORITY);
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    @After
    public void tearDown() {
        // Restores the calling uid, so the uid changed in otherAppIsRefusedUnlessAllowed does not
        // carry into later tests.
        ShadowBinder.reset();
    }

    @Test
    public void callsRouteByPathToTheirHandler() {
        try (Cursor c = resolver.query(NOTES, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("query", c.getString(0));
            assertEquals("/notes/7", c.getString(1));
        }
        ContentValues values = new ContentValues();
        values.put("name", "a");
        assertEquals(Uri.withAppendedPath(NOTES, "a"), resolver.insert(NOTES, values));
        // The insert is expected to notify a change on NOTES itself, not on the appended Uri.
        assertTrue(shadowOf(resolver).getNotifiedUris().stream().anyMatch(n -> NOTES.equals(n.uri)));
        assertEquals(1, resolver.update(NOTES, values, null, null));
        assertEquals(2, resolver.delete(NOTES, null, null));
    }

    @Test
    public void unknownPathIsRefused() {
        try {
            // No entry has the base path "nothing", so the query is expected to fail with
            // IllegalArgumentException.
            resolver.query(Uri.parse("content://" + AUTHORITY + "/nothing"), null, null, null, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void otherAppIsRefusedUnlessAllowed() {
        // Any uid other than this process's own counts as another app, and Notes overrides no
        // check that would admit it.
        ShadowBinder.setCallingUid(Process.myUid() + 1);
        try {
            resolver.query(NOTES, null, null, null, null);
            fail();
        } catch (SecurityException expected) {
        }
    }
}
