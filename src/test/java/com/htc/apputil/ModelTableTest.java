/*
 * Round-trips OMA CP records through ModelTable on an in-memory SQLite database. A symmetric key
 * is saved and reopened, rows are inserted encrypted with it, and they are read back and decrypted
 * with the reopened copy. The second test checks that a key alias cannot be saved twice, that keys
 * are deleted per alias, and that a class without a schema is rejected.
 */
package com.htc.apputil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.htc.mobiledata.providers.OmacpRecord;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The OMA CP record table: rows go in and come back through ModelTable, secrets encrypted. */
@RunWith(RobolectricTestRunner.class)
public class ModelTableTest {

    @Test
    public void recordsInsertQueryAndDeleteWithEncryptedColumns() {
        Context context = RuntimeEnvironment.getApplication();
        KeyManager made = new KeyManager("keySym1", context, true);
        assertTrue(made.save());
        // Rows are encrypted with the key just made and decrypted with this reopened one, so the
        // round trip also checks that the key survives storage.
        KeyManager key = KeyManager.open("keySym1", context, true);
        assertNotNull("key read back from the BKS file", key);

        // A null path gives an in-memory database.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        ModelTable table = new ModelTable(OmacpRecord.class, "test");
        assertEquals("omacp", table.getTableName());
        assertNull(table.createTable(db));

        OmacpRecord record = new OmacpRecord();
        record.seqNo = 7L;
        record.imsi = "001010123456789";
        record.data = new byte[] {1, 2, 3};
        record.date = new Date(1000L);
        ContentValues values = table.buildContentValues(made, record, record.getColumnNames());
        assertTrue(db.insert("omacp", null, values) > 0);

        try (Cursor raw = db.rawQuery("SELECT imsi FROM omacp", null)) {
            assertTrue(raw.moveToFirst());
            // The stored imsi must differ from its plain bytes, which shows that the column is
            // encrypted on write.
            assertFalse(Arrays.equals(record.imsi.getBytes(), raw.getBlob(0)));
        }

        // Filters on seqno with "7" bound as text; getting back the inserted imsi, data and date
        // needs the decrypting key.
        LinkedList rows = table.queryWithBuilder(db, false, key, null, null, "seqno = ?", new String[] {"7"}, null);
        assertEquals(1, rows.size());
        OmacpRecord back = (OmacpRecord) rows.getFirst();
        assertEquals(record.imsi, back.imsi);
        assertArrayEquals(record.data, back.data);
        assertEquals(record.date, back.date);

        assertEquals(1, db.delete("omacp", "seqno = ?", new String[] {"7"}));
        assertEquals(0, table.queryWithBuilder(db, false, key, null, null, null, null, null).size());
    }

    @Test
    public void keysAreNeverOverwrittenAndTablesNeedASchema() {
        Context context = RuntimeEnvironment.getApplication();
        // keySym1 must not exist yet at the start of this test.
        assertNull(KeyManager.open("keySym1", context, true));
        assertTrue(new KeyManager("keySym1", context, true).save());
        try {
            // Saving again under a stored alias must throw rather than replace the key.
            new KeyManager("keySym1", context, true).save();
            fail("a stored key was replaced");
        } catch (UnsupportedOperationException expected) {
        }
        assertTrue(new KeyManager("keySym2", context, true).save());
        assertNotNull(KeyManager.open("keySym1", context, true));
        // Deleting keySym1 leaves keySym2 in place.
        assertTrue(KeyManager.open("keySym1", context, true).delete());
        assertNull(KeyManager.open("keySym1", context, true));
        assertNotNull(KeyManager.open("keySym2", context, true));

        try {
            // String has no table schema, so the constructor must reject it.
            new ModelTable(String.class, "test");
            fail("a class without a schema was taken");
        } catch (IllegalArgumentException expected) {
        }
    }
}
