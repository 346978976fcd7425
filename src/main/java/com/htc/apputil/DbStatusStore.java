/*
 * Loads and saves one field's value in a provider table through the given SQLiteOpenHelper. The
 * value, time stamp, row count and error are kept in the inherited StatusHolder fields. load
 * clears that state, queries the field and lets readCursor take the first row. store takes the new
 * value, then updates the row or deletes it. Both methods are synchronized because they share
 * those fields. They also share a two-slot timing array that becomes the logged duration.
 */
package com.htc.apputil;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * The {@link ProviderTable} twin of {@link ProviderStore}: stores and loads the value of a single
 * field in a provider's own database.
 */
public class DbStatusStore extends StatusHolder {

	private final ProviderTable table;
	private final String path;

	public DbStatusStore(ProviderTable table, String path, Enum field, String tag) {
		if (table == null || field == null) {
			throw new IllegalArgumentException("table and field required");
		}
		this.table = table;
		this.path = path;
		this.field = field;
		// With no tag given, a field whose name is X gets the tag "DbSt-X".
		this.tag = tag != null ? tag : "DbSt-" + field.name();
	}

	public synchronized boolean load(SQLiteOpenHelper helper) {
		// Clearing first keeps a failed load from showing the previous value. Setting fetched lets
		// isValid hold once a row supplies a value.
		this.reset();
		this.fetched = true;
		long[] takesMillis = new long[2];
		int tookStart = mark(takesMillis, 0);
		Cursor cursor = null;
		try {
			cursor = this.table.query(helper, this.field, null, null, null);
		} catch (Throwable tx) {
			this.lastError = tx;
		}
		StringBuilder sb = new StringBuilder();
		boolean completed = readCursor(cursor, takesMillis, tookStart, sb);
		if (this.isLogging()) {
			Log.d(this.tag, sb.append(" => ").append(this.toString()).toString(), this.lastError);
		}
		return completed;
	}

	/**
	 * Saves the value with an elapsed-realtime time stamp (now when null); a null value deletes
	 * the field.
	 */
	public synchronized boolean store(SQLiteOpenHelper helper, String valueToSave, Long elapsedTime) {
		StringBuilder sb = new StringBuilder();
		boolean isNull = this.setValue(valueToSave, sb);
		long[] takesMillis = new long[2];
		int tookStart = mark(takesMillis, 0);
		try {
			if (!isNull) {
				ContentValues entry = new ContentValues();
				entry.put(ProviderStore.FIELD_DATA, this.value);
				// The time is stored as decimal text; with a null elapsedTime it is the current
				// SystemClock.elapsedRealtime() tick.
				this.time = this.longOrNow(elapsedTime);
				entry.put(ProviderStore.FIELD_LASTUPDATED, this.time);
				this.rowCount = this.table.update2(helper, this.field, entry, null, null, false, false);
			} else {
				this.rowCount = this.table.delete(helper, this.field, null, null, false);
			}
		} catch (Throwable tx) {
			this.lastError = tx;
		}
		// The second mark fills slot 1 and returns 2, so appendSummary logs slot 1 minus slot 0 as
		// the milliseconds taken.
		tookStart = mark(takesMillis, tookStart);
		boolean rtn = appendSummary(takesMillis, tookStart, sb);
		if (this.isLogging()) {
			Log.d(this.tag, sb.append(" => ").append(this.toString()).toString(), this.lastError);
		}
		return rtn;
	}

	@Override
	public String toString() {
		return this.describe(this.tag + " " + this.path);
	}
}
