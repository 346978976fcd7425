/*
 * Serves one status row, keyed by getKey().name() in the "field" column of the group's table. Tag,
 * path, caller ids and permission checks are delegated to the CmdSet group, and every access locks
 * group.lock. Queries cache the row in record and loaded, and each write or delete clears loaded
 * so the next query reads the row again. getKey returns null here, so a subclass has to supply the
 * key.
 */
package com.htc.apputil2.cmd;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.htc.apputil2.Operation;

import java.util.LinkedList;

class StatusCmd extends PermissionProvider {
	protected CmdSet group;
	protected StatusDump record;
	protected boolean loaded;
	
	public Enum getKey() { return null; }
	
	@Override
	public String getComponentTag() {
		return this.group.getComponentTag();
	}
	
	@Override
	public String getBasePath() {
		return this.group.getBasePath();
	}

	@Override
	public long[] getCallerIds(boolean executable) {
		return this.group.getCallerIds(executable);
	}

	@Override
	public boolean isAllowed(CallRequest request) {
		return this.group.isAllowed(request);
	}

	private Cursor queryRecord(CallRequest request, SQLiteDatabase db, String keyName) {
		// Callers hold group.lock. The first call reads the first matching row and sets loaded
		// even when no row is found, so a missing row is cached as null. Later calls reuse the
		// cache and, when logging is on, add "(c) " to the trace.
		Cursor cursor = null;
		String selection = keyName + " = ?";
		String[] selectionArgs = { getKey().name() };
		final boolean enableTrace = isLogEnabled();
		// optimize query
		boolean cached = false;
		if (!this.loaded) {
			LinkedList<StatusDump> list;
			list = group.getTable().queryDatabase(db, false, null, null, null, selection, selectionArgs, null, null);
			this.record = (list != null && list.size() > 0) ? list.getFirst() : null;
			this.loaded = true;
		} else {
			cached = true;
		}
		
		if (enableTrace && cached) {
			request.trace.append("(c) ");
		}
		
		// repackage records if any
		if (this.record != null) {
			// The row is rebuilt as key name, data, date in milliseconds and offset, in columns 1
			// to 4; column 0 stays null. If no row exists, the result is null.
			this.record.name = null;
			cursor = new MatrixCursor(this.record.getColumnNames());
			Object[] columns = new Object[this.record.getColumnNames().length];
			columns[1] = getKey().name();
			columns[2] = this.record.data;
			columns[3] = (this.record.date != null ? this.record.date.getTime() : null);
			columns[4] = this.record.offset;
			((MatrixCursor) cursor).addRow(columns);

			if (enableTrace) {
				request.trace.append(this.record.data);
			}
			
			request.devMode = true;
		}
		return cursor;
	}
	
	/** real implementation of upsert record */
	private Object saveRecord(CallRequest request, SQLiteDatabase dbRead, SQLiteDatabase dbWrite, String basePath, String keyName, ContentValues values) {
		// Only data, date and time are taken from values; any other key is ignored.
		Uri uri = null;
		String log = null;
		boolean exists = false;
		ContentValues update = new ContentValues();
		if (values.containsKey("data")) {
			log = values.getAsString("data"); 
			update.put("data",  log);
		}
		if (values.containsKey("date")) { // optional
			update.put("date", values.getAsLong("date"));
		}
		if (values.containsKey("time")) {
			update.put("time",  values.getAsLong("time"));
		}
		final boolean enableTrace = isLogEnabled();
		Object token = request.begin(true);

		try {
		synchronized (group.lock) {
			boolean cached = false;
			// When the row is not cached, queryRecord returns null for a missing row, so getCount
			// throws and the catch leaves exists false. A new row gets a field value equal to the
			// key name so it can be found later.
			if (this.loaded) {
				exists = (this.record != null);
				cached = true;
			} else {
				Cursor cursor = null;
				try {
					cursor = queryRecord(request, dbRead, keyName);
					exists = (cursor.getCount() > 0);
				} catch (Throwable e) { exists = false; } 
					finally { if (cursor != null) try { cursor.close(); } catch (Throwable e) {} }
			}
			if (!exists) {
				update.put("field", getKey().name());
			}
			// process on record event
			group.getTable().createTable(dbWrite);
			if (exists) {
				if (dbWrite.update(basePath, update, keyName + " = ?", new String[] { getKey().name() }) > 0) {
					uri = request.uri;
				}
			} else {
				if (dbWrite.insert(getBasePath(), null, update) >= 0) {
					uri = request.uri;
				}
			}
			
			// When the row was not cached, queryRecord has already traced the old data, so it is
			// appended here only on a cache hit. For example, a change from "A" to "B" traces "A
			// -> B", and a failed write adds "(fail) " before "B".
			if (enableTrace) {
				if (this.record != null) {
					if (cached) {
						request.trace.append(this.record.data); 
					}
					request.trace.append(" -> ");
				}
				if (uri == null) {
					request.trace.append("(fail) ");
				}
				request.trace.append(log);
			}
			
			// The cache is cleared so the next query sees the new value.
			this.loaded = false;
		}
		} finally { request.leave(token); }
		return uri;
	}
	
	@Override
	public boolean queryAllowed(CallRequest request, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Object token = request.enter(true);

		try {
			synchronized (group.lock) {
				try {
					request.result = queryRecord(request, request.getReadableDb(), "field");
				} catch (Throwable e) { request.error = e; }
			}
			
		} finally { request.leave(token); }
		
		// A thrown error is raised only if no cursor was produced; a missing row returns true with
		// a null result.
		if (request.result == null && request.error != null) {
			throw sneakyThrow(request.error);
		}
		return true;
	}
	
	@Override
	public boolean insertAllowed(CallRequest request, ContentValues values) {
		try {
			request.result = saveRecord(request, 
					request.getReadableDb(), request.getWritableDb(), 
					getBasePath(), "field", values);
		} catch (Throwable e) { request.error = e; }
		
		if (request.result == null && request.error != null) {
			throw sneakyThrow(request.error);
		}
		return true;
	}
	
	@Override
	public boolean bulkInsertAllowed(CallRequest request, ContentValues[] values) {
		if (values != null && values.length > 0) {
			// Only values[0] is saved, and a successful save reports a count of 1 instead of the
			// uri. An empty or null array changes nothing.
			boolean comply = insertAllowed(request, values[0]);
			if (comply) {
				if (request.result != null) {
					request.result = 1;
				} else if (request.error != null) {
					throw sneakyThrow(request.error);
				}
			}
			return comply;
		} else {
			return true;
		}
	}
	
	@Override
	public boolean updateAllowed(CallRequest request, ContentValues values, String selection, String[] selectionArgs) {
		String keyName = "field";
		String selectionRole = keyName + " = ?";
		String[] keyArgs = { getKey().name() };
		// The selection arguments are ignored. With values, the row is upserted and the result is
		// 1 on success. With null values, the keyed row is deleted under the lock, loaded is
		// reset, and the result is 1 if any row was removed.
		if (values != null) {
			try {
				request.result = saveRecord(request, 
						request.getReadableDb(), request.getWritableDb(), 
						getBasePath(), keyName, values);
				if (request.result != null) {
					request.result = 1;
				}
			} catch (Throwable e) { request.error = e; }
		} else {
			Object token = request.begin(true);
			try {
				int updated = 0;
				synchronized (group.lock) {
					updated = request.getWritableDb().delete(getBasePath(), selectionRole, keyArgs);
					this.loaded = false;
				}
				if (updated > 0) {
					request.result = 1;
				}
			} catch (Throwable e) { request.error = e; }
			finally { request.leave(token); }
		}

		if (request.result == null && request.error != null) {
			throw sneakyThrow(request.error);
		}
		
		return true;
	}
	
	@Override
	public Object invoke(Operation op, Object... extras) { 
		boolean base = true;
		Object result = null;
		
		switch (op) {
		case PROVIDER_AUTHORITY:
			result = getExpectedPackage();
			base = false;
			break;
		case PROVIDER_PATHS:
			// Example: base path "p" and key K give ["p", "K"]. Without a key, the request goes to
			// super.invoke even if a base path exists.
			LinkedList<String> paths = new LinkedList<String>();
			if (getBasePath() != null) {
				paths.add(getBasePath());
			}
			Enum key = getKey();
			if (key != null) {
				paths.add(key.name());
				result = paths;
				base = false;
			}
			break;
		default:
		}
		
		return base ? super.invoke(op, extras) : result;
	}

	// rethrows a checked throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable error) throws T {
		throw (T) error;
	}
}
