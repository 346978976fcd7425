/*
 * Serves the "simSecurity" table of SimSecurityEntry rows as a PermissionProvider, with no
 * in-memory cache. Queries run as strict queries on the table. Single inserts return the request
 * uri with the new row id appended, and updates become deletes when values is null.
 * bulkInsertAllowed passes the array to CommandCode.applyCommands, which calls back into this
 * object's insertAllowed and updateAllowed. Every database access is synchronized on a lock that
 * invoke(INIT) must create first.
 */
package com.htc.telecomm.pco;

import android.content.ContentValues;
import android.net.Uri;

import com.htc.apputil2.DbTable;
import com.htc.apputil2.Operation;
import com.htc.apputil2.ProviderHost;
import com.htc.apputil2.cmd.CallRequest;
import com.htc.apputil2.cmd.PermissionProvider;
import com.htc.telecomm.HtcDefinition;

import java.io.PrintWriter;
import java.util.Date;
import java.util.LinkedList;

import lombok.SneakyThrows;

class SimSecurityCache extends PermissionProvider {

	// for multi-thread singleton
	private Object lock;
	private DbTable helper;

	// map the relative path of cache database
	@Override
	public String getBasePath() {
		return "simSecurity";
	}

	@Override
	public String getExpectedPackage() {
		return "com.htc.telecomm.global";
	}

	@Override
	public boolean isAllowed(CallRequest call) {
		return false;
	}

	@Override
	public long[] getCallerIds(boolean isWriting) {
		return (isWriting ? HtcDefinition.MOST_ALLOWED_IDS
			: HtcDefinition.MINIMAL_ALLOWED_IDS);
	}

	// ensure only one table helper for the database
	private DbTable getHelper() {
		synchronized (lock) {
			if (helper == null) {
				helper = new DbTable(SimSecurityEntry.class, getComponentTag());
			}
		}
		return helper;
	}

	// map requested version to a known version which is equal or latest
	private Integer mapVersion(Integer version) {
		Integer result = null;
		if (version != null) {
			int i = 0;
			while (i < SimSecurityEntry.supportedVersions.length
				&& version >= SimSecurityEntry.supportedVersions[i]) {
				// skip until first newer item
				i++;
			}
			if (i > 0) {
				// found the version provider needs
				result = SimSecurityEntry.supportedVersions[i - 1];
			}
		}
		return result;
	}

	// drop all tables that are old compared to version
	@SneakyThrows
	@Override
	public boolean resetWithIds(CallRequest call, Integer oldVersion,
			Integer newVersion) {
		oldVersion = mapVersion(oldVersion);
		newVersion = mapVersion(newVersion);
		// if there is no difference between versions, skip this reset
		if (!sameLongValue(oldVersion, newVersion)) {
			DbTable helper = getHelper();
			if (helper != null) {
				Object entryInfo = call.begin(true);
				synchronized (lock) {
					if (oldVersion != null) { // drop old tables
						call.error = helper.dropTable(call.getWritableDb());
					}
					// A failed drop skips the create. The error is thrown again after call.leave.
					if (newVersion != null && (oldVersion == null || call.error == null)) { // create tables
						call.error = helper.createTable(call.getWritableDb());
					}
				}
				call.leave(entryInfo);
				if (call.error != null) {
					throw call.error;
				}
			}
		}
		return true;
	}

	// query any inserted values from database
	@Override
	public boolean queryAllowed(CallRequest call, String[] projection,
			final String selection, final String[] args, final String order) {
		Object entryInfo = call.enter(true);
		synchronized (lock) {
			try {
				call.result = buildStrictQuery("simSecurity", getComponentTag())
					.query(call.getReadableDb(), projection,
					selection, args, null, null, order, null);
			}
			catch (Throwable e) {
				call.error = e;
			}
		}
		call.leave(entryInfo);
		return true;
	}

	@Override
	public boolean insertAllowed(CallRequest call, ContentValues values) {
		// create SQL helper object once
		DbTable helper = getHelper();
		Object entryInfo = call.begin(true);
		synchronized (lock) {
			helper.createTable(call.getWritableDb());
			try {
				long rowId = call.getWritableDb().insert(
					helper.resolveTableName(), null, values);
				// The row id is appended in base 10, for example 12 gives the request uri followed
				// by "/12".
				call.result = Uri.withAppendedPath(call.uri,
					Long.toString(rowId, 10));
			}
			catch (Throwable e) {
				call.error = e;
			}
		}
		call.leave(entryInfo);
		return true;
	}

	@Override
	public boolean bulkInsertAllowed(CallRequest call, ContentValues[] values) {
		if (values != null && values.length > 0) {
			Object entryInfo = call.begin(true);
			synchronized (lock) {
				// Holds the lock for the whole batch. The nested insertAllowed and updateAllowed
				// calls lock it again, which Java monitors allow for the same thread. Each command
				// overwrites call.result.
				CommandCode.applyCommands(call, this, values);
			}
			call.leave(entryInfo);
		}
		return true;
	}

	@Override
	public boolean updateAllowed(CallRequest call, ContentValues values,
			String where, String[] args) {
		// create SQL helper object once
		DbTable helper = getHelper();
		Object entryInfo = call.begin(true);
		synchronized (lock) {
			helper.createTable(call.getWritableDb());
			try {
				call.result = (values != null) ? call.getWritableDb().update(
					helper.resolveTableName(), values, where, args)
					: call.getWritableDb().delete(helper.resolveTableName(),
						where, args);
			}
			catch (Throwable e) {
				call.error = e;
			}
		}
		call.leave(entryInfo);
		return true;
	}

	@Override
	public boolean dumpAllowed(PrintWriter writer) {
		DbTable helper = getHelper();
		if (helper != null) {
			ProviderHost host = (getHost());
			LinkedList<SimSecurityEntry> entrys = null;
			if (host != null) {
				Object entryInfo = host.takeCached(true);
				synchronized (lock) {
					// read out all rows from database
					try {
						// The content column name is passed to queryDatabase here. dump never
						// prints content.
						entrys = helper.queryDatabase(host.getReadableDb(),
							false, null, null, new String[] {
							SimSecurityEntry.ScmV1.COLUMN_CONTENT }, null,
							null, null, null);
					}
					catch (Throwable e) {}
				}
				host.putCached(entryInfo);
			}
			if (entrys != null && entrys.size() > 0) {
				try {
					helper.resolveTableName();
				}
				catch (Throwable e) {}
				// write header
				dumpHeader(writer, "sim", null, new Date());
				for (SimSecurityEntry entry : entrys) {
					if (entry != null) {
						entry.dump(writer);
					}
				}
			}
		}
		return true;
	}

	@Override
	public Object invoke(Operation method, Object... args) {
		switch (method) {
			case INIT:
				lock = new Object();
				break;
			default:
				break;
		}
		return super.invoke(method, args);
	}
}
