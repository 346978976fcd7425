package com.htc.apputil;

import android.database.Cursor;
import android.os.SystemClock;
import android.text.TextUtils;

import java.util.Date;

/**
 * The value of one status field with its time stamp and the outcome of the last load or save.
 * The time is stored as text: an elapsed-realtime tick in decimal, or a date written by
 * {@link DateFormatter}.
 */
public class StatusHolder {

	protected String tag;
	protected Enum field;
	protected boolean fetched;
	protected boolean set;
	protected boolean insertAllowed = true;
	protected Throwable lastError;
	protected String value;
	protected int rowCount;
	protected String time;

	public Throwable getError() {
		return this.lastError;
	}

	public String getValue() {
		return this.value;
	}

	/**
	 * @return the value as a number, or null when absent or not a number
	 */
	public Long getLong() {
		try {
			return this.getCount();
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * @return the value as a number, or null when absent; throws NumberFormatException when it is
	 *     not a number
	 */
	public Long getCount() {
		return this.value == null ? null : Long.valueOf(this.value.trim());
	}

	public String getStatusText() {
		return this.value;
	}

	/**
	 * @return true when the last load or save completed and the field holds a value
	 */
	public boolean isValid() {
		return (this.fetched || this.set) && this.lastError == null && this.value != null;
	}

	/**
	 * @param keepText return the stored text when it is neither a tick nor a date
	 * @return the time as a Long tick or a Date, or null when there is none
	 */
	public Object getResolved(boolean keepText) {
		if (TextUtils.isEmpty(this.time)) {
			return null;
		}
		try {
			return Long.valueOf(this.time);
		} catch (NumberFormatException e) {
			Date date = new DateFormatter(null).parse(this.time);
			return date != null ? date : keepText ? this.time : null;
		}
	}

	protected String formatDate(Date when) {
		return when == null ? null : new DateFormatter(this.tag).format(when);
	}

	protected String longOrNow(Long elapsed) {
		return Long.toString(elapsed != null ? elapsed.longValue() : SystemClock.elapsedRealtime());
	}

	protected void reset() {
		this.fetched = false;
		this.set = false;
		this.lastError = null;
		this.value = null;
		this.rowCount = 0;
		this.time = null;
	}

	/**
	 * Records the current time in slot index (the last slot once the array is full).
	 *
	 * @return the next slot
	 */
	protected int mark(long[] takesMillis, int index) {
		int slot = Math.min(index, takesMillis.length - 1);
		takesMillis[slot] = SystemClock.elapsedRealtime();
		return slot + 1;
	}

	/**
	 * Reads the value and time of the first row and closes the cursor. No row, or no cursor,
	 * leaves the value absent.
	 *
	 * @return true when the query completed without an error
	 */
	protected boolean readCursor(Cursor cursor, long[] takesMillis, int index, StringBuilder sb) {
		sb.append("load ").append(this.field.name());
		if (cursor != null) {
			try {
				this.rowCount = cursor.getCount();
				if (cursor.moveToFirst()) {
					this.value = cursor.getString(cursor.getColumnIndexOrThrow(ProviderStore.FIELD_DATA));
					int col = cursor.getColumnIndex(ProviderStore.FIELD_LASTUPDATED);
					this.time = col < 0 ? null : cursor.getString(col);
				}
			} catch (Throwable tx) {
				this.lastError = tx;
			} finally {
				cursor.close();
			}
		}
		index = mark(takesMillis, index);
		return this.appendSummary(takesMillis, index, sb);
	}

	protected boolean isLogging() {
		return DebugConfig.debugEnabled;
	}

	/**
	 * Takes the value to save and starts a new outcome.
	 *
	 * @return true when the value is null
	 */
	protected boolean setValue(Object valueToSave, StringBuilder sb) {
		this.set = true;
		this.lastError = null;
		this.rowCount = 0;
		this.value = valueToSave == null ? null : valueToSave.toString();
		sb.append("save ").append(this.field.name()).append('=').append(this.value);
		return this.value == null;
	}

	/**
	 * Appends the time taken between the first and the last recorded slot.
	 *
	 * @return true when no error occurred
	 */
	protected boolean appendSummary(long[] takesMillis, int count, StringBuilder sb) {
		sb.append(" (").append(this.rowCount).append(" rows");
		if (count > 1) {
			sb.append(" in ").append(takesMillis[count - 1] - takesMillis[0]).append("ms");
		}
		sb.append(')');
		return this.lastError == null;
	}

	protected String describe(String prefixTag) {
		StringBuilder sb = new StringBuilder();
		sb.append(prefixTag).append(": ").append(this.field.name()).append('=').append(this.value);
		if (this.time != null) {
			sb.append('@').append(this.time);
		}
		if (this.lastError != null) {
			sb.append(" error: ").append(this.lastError);
		}
		return sb.toString();
	}
}
