/*
 * Reads and writes single status rows through a ProviderSession at the path status/<key name>,
 * converting them with the DbTable. Each call can append short trace text. readStatus returns the
 * first row or null and rethrows failures unchecked after adding "r-fail". writeStatus updates the
 * row, or deletes it when the record is null, and returns any failure instead of throwing it.
 */
package com.htc.apputil2.cmd;

import android.content.ContentValues;
import android.net.Uri;
import android.os.SystemClock;

import com.htc.apputil2.DbTable;
import com.htc.apputil2.LogDateFormatter;
import com.htc.apputil2.ProviderSession;

import java.util.Date;
import java.util.LinkedList;

class StatusRecorder {
	private ProviderSession store;
	private DbTable table;
	
	StatusRecorder(ProviderSession store, DbTable table) {
		this.store = store;
		this.table = table;
	}
	
	public StatusDump readStatus(Enum key, StringBuilder trace, String mesg) {
		LinkedList<StatusDump> list = null;
		Throwable err = null;
		try {
			Uri uri = Uri.withAppendedPath(this.store.buildUri("status"), key.name());
			list = this.table.queryCursor(
					this.store, uri.getPath(), null, null, null, null, null, null);
		} catch (Throwable e) { err = e; }
		
		if (err == null) {
			StatusDump record = (list != null && list.size() > 0) ? list.getFirst() : null;
			// Example: mesg "m" with data "on", offset 255 and a date gives "m [on]xff:" followed
			// by the formatted date. Null data prints '@', and parts that are missing are left
			// out.
			if (trace != null) {
				if (mesg != null) {
					trace.append(mesg);
					if (record != null) {
						trace.append(' ');
					}
				}
				if (record != null) {
					if (record.data != null) {
						trace.append('[').append(record.data).append(']');
					} else {
						trace.append('@');
					}
					if (record.offset != null) {
						trace.append('x').append(Long.toHexString(record.offset));
					}
					if (record.date != null) {
						if (record.offset != null) {
							trace.append(':');
						}
						trace.append(new LogDateFormatter(null).format(record.date));
					}
				}
			}
			return record;
		} else {
			if (trace != null) {
				appendPrefix(trace, mesg);
				trace.append("r-fail");
			}
			throw sneakyThrow(err);
		}
	}
	
	public Throwable writeStatus(Enum key, StatusDump record, StringBuilder trace, String mesg)
	{
		Throwable err = null;
		int updated = 0;
		if (record != null) {
			// Only data, date and offset are copied into a new object, so the name set below never
			// touches the caller's record.
			StatusDump data = new StatusDump();
			data.data = record.data; 
			data.date = record.date;
			data.offset = record.offset;
			try {
				data.name = key.name();
				Uri uri = Uri.withAppendedPath(this.store.buildUri("status"), data.name);
				// if null -> own time
				if (data.date == null && data.offset == null) {
					data.date = new Date();
					data.offset = SystemClock.elapsedRealtime();
				}
				
				ContentValues values = this.table.buildContentValues(null, data, null);
				updated = this.store.update4(uri.getPath(), values, null, null);
			} catch (Throwable e) { err = e; }
			
			if (err != null) {
				if (trace != null) {
					appendPrefix(trace, mesg);
					trace.append("w-fail");
				}
			} else if (updated < 1) {
				err = new IllegalStateException();
				if (trace != null) {
					appendPrefix(trace, mesg);
					trace.append("i-fail:").append(updated);
				}
			}
		} else {
			try {
				Uri uri = Uri.withAppendedPath(this.store.buildUri("status"), key.name());
				updated = this.store.delete3(uri.getPath(), (String) null, (String[]) null);
			} catch (Throwable e) {
				err = e;
			}
			
			if (err != null) {
				if (trace != null) {
					appendPrefix(trace, mesg);
					trace.append("d-fail");
				}
			} else if (updated < 1) {
				err = new RequestException();
				if (trace != null) {
					appendPrefix(trace, mesg);
					trace.append("e-fail");
				}
			}
		}
		return err;
	}
	
	private void appendPrefix(StringBuilder trace, String mesg) 
	{
		// Adds mesg and a space, or nothing when mesg is null.
		if (mesg != null) {
			trace.append(mesg).append(' ');
		}
	}

	// rethrows a checked throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable error) throws T {
		throw (T) error;
	}
}
