/*
 * Keeps a schema-history table under the tag "PrvDbVer" and the path "_history". Each resetWithIds
 * call that has a new version adds one row: type 2 with the text "from <old> -> <new>" for an
 * upgrade, or type 1 with "create <new>" for a fresh database, followed by a date. dumpAllowed
 * prints a header and then every record that was read.
 */
package com.htc.apputil2.cmd;

import android.database.sqlite.SQLiteDatabase;

import com.htc.apputil2.DbTable;
import com.htc.apputil2.ProviderHost;

import java.io.PrintWriter;
import java.util.Date;
import java.util.LinkedList;

/**
 * The command group for database schema history
 *
 */
public class HistoryCmd extends PermissionProvider {
	/**
	 * The order is fixed: insertRecord uses indices 1 to 4 and leaves _id to the database.
	 */
	static final String[] columns = {  
		"_id",
		"type",
		"version",
		"detail",
		"systick"
	};
	
	/** get name of system database */
	@Override
	public String getComponentTag() {
		return "PrvDbVer";
	}
	
	/** overrode to return preferred .../[basePath] */
	@Override
	public String getBasePath() {
		return "_history";
	}

	@Override
	public String getExpectedPackage() {
		return this.getHost().tag;
	}
	
	@Override
	public boolean resetWithIds(CallRequest request, Integer oldVersion, Integer newVersion) {
		if (newVersion != null) {
			DbTable table = getTable();
			if (table != null) {
				// The table is created before the insert so the row has a target.
				table.createTable(request.getWritableDb());
				
				long type;
				// Example: old version 3 and new version 4 give type 2 and the trace "from 3 -> 4,
				// <date>". With no old version, the type is 1 and the trace is "create 4, <date>".
				if (oldVersion != null) {
					type = 2;
					request.trace.append("from ").append(oldVersion).append(" -> ");
				} else {
					type = 1;
					request.trace.append("create ");
				}
				request.trace.append(newVersion).append(", ").append(new java.util.Date().toString());
				request.devMode = true;
				// request.rowId is stored as systick. The insert returns its failure instead of
				// throwing it, and that failure is rethrown unchecked here.
				request.error = insertRecord(request.getWritableDb(), table.resolveTableName(),
						type, newVersion, request.trace.toString(), request.rowId);
				if (request.error != null) {
					throw sneakyThrow(request.error);
				}
			}
		}
		return true;
	}
	
	@Override
	public boolean dumpAllowed(PrintWriter writer) {
		DbTable table = getTable();
		if (table != null) {
			ProviderHost host = getHost();
			LinkedList<HistoryRecord> list = null;
			if (host != null) {
				SQLiteDatabase db = host.getReadableDb();
				Object token = host.takeCached(true);
				try {
					list = table.queryDatabase(db, false, null, null, null, null, null, null, null);
				} catch (Throwable t) {}
				host.putCached(token);
			}
			
			if (list != null && list.size() > 0) {
				String name = null;
				try {
					name = table.resolveTableName();
				} catch (Throwable t) {}
				// The offset is null, so the header leaves out the base part.
				printHeader(writer, name, null, new Date().getTime());
				for (HistoryRecord item : list) {
					if (item != null) {
						item.dump(writer);
					}
				}
			}
		}
		return true;
	}

	private DbTable table;
	/**
	 * Lazily built once per instance from HistoryRecord and the component tag.
	 */
	private DbTable getTable() {
		if (this.table == null) {
			this.table = new DbTable(HistoryRecord.class, getComponentTag());
		}
		return this.table;
	}
	
	/**
	 * Builds literal SQL: numbers are appended as they are and nulls become NULL. For example,
	 * type 1, version 4, detail "x" and no systick give "INSERT INTO t
	 * (type,version,detail,systick) VALUES (1,4,'x',NULL);". A failure is returned, not thrown.
	 */
	private static Throwable insertRecord(SQLiteDatabase db, String tableName, 
			long type, Integer version, String detail, Long systick) {
		Throwable err = null;
		StringBuilder sb = new StringBuilder();
		sb.append("INSERT INTO ").append(tableName)
			.append(" (")
				.append(columns[1]).append(',')
				.append(columns[2]).append(',')
				.append(columns[3]).append(',')
				.append(columns[4])
			.append(") VALUES (")
				.append(type).append(',')
				.append((version != null) ? version.toString() : "NULL").append(',');
		if (detail != null) {
			// quotes are doubled to keep the literal intact
			sb.append('\'').append(detail.replace("'", "''")).append('\'');
				
		} else {
			sb.append("NULL");
		}
		sb.append(',');
		if (systick != null) {
			sb.append(systick);
		} else {
			sb.append("NULL");
		}
		sb.append(");");
		try {
			db.execSQL(sb.toString());
		} catch (Throwable e) { err = e; }
		return err;
	}
	
	//////////////////// dump trace //////////////////////
	private String formatTime(Long time) {
		// A time of 255 gives "0xff(" followed by its date and ")"; a null time gives only the
		// current date.
		StringBuilder sb = new StringBuilder();
		if (time != null) {
			long value = time;
			sb.append("0x").append(Long.toHexString(value)).append('(')
					.append(new Date(value).toString()).append(')');
		} else {
			sb.append(new Date().toString());
		}
		return sb.toString();
	}
	
	private void printHeader(PrintWriter writer, String name, Long offset, Long date) {
		StringBuilder sb = new StringBuilder();
		// A null name prints as "null".
		sb.append(" ----[").append(name).append("]----");
		if (offset != null) {
			sb.append(" base=0x").append(Long.toHexString(offset));
		}
		if (date != null) {
			sb.append(" date=").append(formatTime(date));
		}
		writer.println(sb.toString());
	}

	// rethrows a checked throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable error) throws T {
		throw (T) error;
	}
}
