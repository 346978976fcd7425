/*
 * Checks DbStatusStore over a ProviderTable on the Robolectric application. Loading a row that was
 * never stored succeeds with no value. Stored text comes back through a fresh instance as a number
 * with its time. Storing null clears the row.
 */
package com.htc.apputil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import com.htc.mobiledata.DataSettingKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** One status row per key: stored and read back with its time, absent until stored. */
@RunWith(RobolectricTestRunner.class)
public class DbStatusStoreTest {

    /**
     * Each call builds a new store on the same table, key and tag, so a value written through one
     * instance is read through another.
     */
    private static DbStatusStore store() {
        ProviderTable table = new ProviderTable(RuntimeEnvironment.getApplication(),
                "com.htc.mobiledata.global", "status", "test");
        return new DbStatusStore(table, "status", DataSettingKey.DATA_SUMMARY_STATUS, "test");
    }

    @Test
    public void statusRowIsStoredAndReadBackWithItsTime() {
        DbStatusStore missing = store();
        assertTrue(missing.load(null));
        assertNull(missing.getValue());
        assertNull(missing.getResolved(true));
        assertFalse(missing.isValid());

        // The time is 500 ms before now on the elapsed clock, and getResolved(false) must return
        // it unchanged.
        long at = SystemClock.elapsedRealtime() - 500L;
        assertTrue(store().store(null, "102", at));

        DbStatusStore back = store();
        assertTrue(back.load(null));
        assertEquals(Long.valueOf(102L), back.getLong());
        assertEquals(Long.valueOf(at), back.getResolved(false));
        assertTrue(back.isValid());

        // A null text and time clears the row, and a later load still succeeds with no value.
        assertTrue(store().store(null, null, null));
        DbStatusStore cleared = store();
        assertTrue(cleared.load(null));
        assertNull(cleared.getValue());
    }
}
