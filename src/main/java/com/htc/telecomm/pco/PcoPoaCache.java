/*
 * Stores PcoPoaRecord rows in the "pcopoa" database and keeps the latest row that has a time stamp
 * in memory as currentEntry. A query without selection is served from that cache as a one-row
 * cursor, and any write clears loaded so the next read queries again. An insert that carries a uid
 * other than this process's is compared with currentEntry to choose between prompting again,
 * starting a password check and starting an activation; a row that matches none of these is stored
 * without a time. After the lock is released, the insert may broadcast intents to the phone
 * process. The lock is created by invoke(INIT), so every other method needs INIT to have run
 * first.
 */
package com.htc.telecomm.pco;

import android.content.ContentValues;
import android.content.Intent;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import com.htc.apputil2.DbTable;
import com.htc.apputil2.IntentForwarder;
import com.htc.apputil2.Operation;
import com.htc.apputil2.ProviderHost;
import com.htc.apputil2.ReflectionUtil;
import com.htc.apputil2.cmd.CallRequest;
import com.htc.apputil2.cmd.PermissionProvider;
import com.htc.ex.TelecommProvider;
import com.htc.telecomm.HtcDefinition;
import com.htc.telecomm.PopupKind;
import com.htc.telecomm.parcel.UserInputParcel;

import java.io.PrintWriter;
import java.util.Date;
import java.util.LinkedList;

import lombok.SneakyThrows;

class PcoPoaCache extends PermissionProvider {

	// for multi-thread singleton
	private Object lock;
	/**
	 * Built once by getHelper. Every later use of the table goes through this instance.
	 */
	private DbTable helper;

	// internal data
	private PcoPoaRecord currentEntry;
	/**
	 * True while currentEntry reflects the table. Every insert and update sets it back to false.
	 */
	private boolean loaded;

	// map the relative path of cache database
	@Override
	public String getBasePath() {
		return "pcopoa";
	}

	@Override
	public long[] getCallerIds(boolean isWriting) {
		return (isWriting ? HtcDefinition.MOST_ALLOWED_IDS : HtcDefinition.MINIMAL_ALLOWED_IDS);
	}

	@Override
	public String getExpectedPackage() {
		return "com.htc.telecomm.global";
	}

	// ensure only one table helper for the database
	private DbTable getHelper() {
		synchronized (lock) {
			if (helper == null) {
				helper = new DbTable(PcoPoaRecord.class, getComponentTag());
			}
		}
		return helper;
	}

	// map requested version to a known version which is equal or latest
	private Integer mapVersion(Integer version) {
		Integer result = null;
		if (version != null) {
			int i = 0;
			while (i < PcoPoaRecord.supportedVersions.length && version >= PcoPoaRecord.supportedVersions[i]) {
				// skip until first newer item
				i++;
			}
			if (i > 0) {
				// found the version provider needs
				result = PcoPoaRecord.supportedVersions[i - 1];
			}
		}
		return result;
	}

	// drop all tables that are old compared to version
	@SneakyThrows
	@Override
	public boolean resetWithIds(CallRequest call, Integer oldVersion, Integer newVersion) {
		oldVersion = mapVersion(oldVersion);
		newVersion = mapVersion(newVersion);
		// if there is no difference between versions, skip this reset
		if (!sameLongValue(oldVersion, newVersion)) {
			DbTable helper = getHelper();
			if (helper != null) {
				Object entryInfo = call.begin(true);
				synchronized (lock) {
					if (oldVersion != null) { // drop old tables
						call.error = helper.dropTable(getHost().getWritableDb());
					}
					// Creates the new table only if no old table had to be dropped, or if the drop
					// reported no error. Any error is thrown again after call.leave, through
					// SneakyThrows.
					if (newVersion != null && (oldVersion == null || call.error == null)) { // create tables
						call.error = helper.createTable(getHost().getWritableDb());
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

	/**
	 * Queries only when loaded is false and returns true only in that case. A false return means
	 * the cached currentEntry was reused. A failed query puts the error in call.error and caches a
	 * null entry, which stays cached until the next write.
	 */
	private boolean loadCurrentEntry(CallRequest call, DbTable helper, String where, String[] args, String order,
			String limit) {
		boolean applied = false;
		if (!loaded) {
			LinkedList<PcoPoaRecord> entrys = null;
			try {
				// found current entry if it exist
				entrys = helper.queryDatabase(call.getReadableDb(), false, null, null, null, where, args, order, limit);
			}
			catch (Throwable e) {
				call.error = e;
			}
			if (entrys != null && entrys.size() > 0) {
				currentEntry = entrys.getFirst();
			}
			else {
				currentEntry = null;
			}
			loaded = true;
			applied = true;
		}
		return applied;
	}

	// query any inserted values; without selection only the latest entry is returned
	@Override
	public boolean queryAllowed(CallRequest call, String[] projection,
			final String selection, final String[] args, final String order) {
		if (selection == null) {
			// create SQL helper object once
			DbTable helper = getHelper();
			PcoPoaRecord entry = null;
			String where = "time".concat(" IS NOT NULL");
			// Newest _id first, combined with limit "1", so the cache holds the most recent row
			// that has a time.
			String order1 = (order != null ? order : "_id".concat(" DESC"));
			if (helper != null) {
				boolean shouldTrace = isLogEnabled();
				Object entryInfo = call.enter(true);
				synchronized (lock) {
					// "(c)" in the trace marks an answer taken from the cache instead of from the
					// database.
					if (!loadCurrentEntry(call, helper, where, null, order1, "1") && shouldTrace) {
						call.trace.append("(c) ");
					}
					if (shouldTrace) {
						call.trace.append(PcoPoaRecord.describe(currentEntry)).append(' ');
					}
					entry = currentEntry;
				}
				call.leave(entryInfo);
			}
			// With no timed row, call.result is set to null instead of an empty cursor.
			MatrixCursor cursor = null;
			if (entry != null) {
				cursor = new MatrixCursor(new String[] {
					"_id",
					"uid",
					"state",
					"subState",
					"detail",
					"time"
				});
				// Every column is passed as a string, and time is given as epoch milliseconds in
				// base 10.
				cursor.addRow(new String[] {
					(entry.rowId != null ? Long.toString(entry.rowId) : null),
					(entry.uid != null ? Long.toString(entry.uid) : null),
					entry.state,
					entry.subState,
					entry.detail,
					(entry.time != null ? Long.toString(entry.time.getTime(), 10) : null)
				});
			}
			call.result = cursor;
		}
		else {
			// Any query that has a selection bypasses the cache and reads the table directly.
			Object entryInfo = call.enter(true);
			synchronized (lock) {
				try {
					call.result = buildStrictQuery("pcopoa", getComponentTag()).query(call.getReadableDb(), projection,
							selection, args, null, null, order, null);
				}
				catch (Throwable e) {
					call.error = e;
				}
			}
			call.leave(entryInfo);
		}
		return true;
	}

	// notify observer on query Uri.
	private void notifyQueryUri(Uri uri) {
		if (uri != null) {
			final String AUTHORITY = new TelecommProvider().getProviderRecord().name;
			Uri.Builder builder = new Uri.Builder();
			builder.scheme("content").authority(AUTHORITY).path("pco");
			Uri notifyUri = builder.build();
			if (isLogEnabled()) {
				Log.d(getComponentTag(), "Uri change notify - " + notifyUri);
			}
			getHost().checkNotifyChange(notifyUri);
		}
		return;
	}

	// to build service request intent
	private Intent buildServiceRequest(int gateKey) {
		// The gate key goes in an int array under "Bundle", and the intent is limited to the
		// com.android.phone package.
		Intent serviceRequest = new Intent("com.htc.intent.action.SERVICE_REQUEST");
		serviceRequest.setPackage("com.android.phone");
		serviceRequest.putExtra("path", "memory");
		serviceRequest.putExtra("Bundle", new int[] { gateKey });
		return serviceRequest;
	}

	// forward an intent, return the construction error if any
	private Throwable forwardIntent(Intent intent) {
		Throwable error = null;
		IntentForwarder forwarder = null;
		// Only an error while building the IntentForwarder is returned. sendBroadcast runs outside
		// the try, and its exceptions reach the caller.
		try {
			forwarder = new IntentForwarder(0, intent, 2);
		}
		catch (Throwable e) {
			error = e;
		}
		if (forwarder != null) {
			forwarder.sendBroadcast(getContext(), null, false);
		}
		return error;
	}

	// insert data; values with a foreign uid are checked against the current entry first
	@Override
	public boolean insertAllowed(CallRequest call, ContentValues values) {
		if (values != null) {
			// create SQL helper object once
			DbTable helper = getHelper();
			Long uidTarget = null;
			if (values.containsKey("uid")) {
				uidTarget = values.getAsLong("uid");
			}
			PcoPoaRecord entry = null;
			// Only values whose uid is not this process's uid become a record for the state
			// checks. Values from our own uid are inserted as they are.
			if (uidTarget != null && uidTarget.intValue() != android.os.Process.myUid()) {
				entry = PcoPoaRecord.fromValues(values);
			}
			boolean shouldTrace = isLogEnabled();
			Object entryInfo = call.begin(true);
			synchronized (lock) {
				if (entry != null) {
					boolean promptRequired = false, checkingPassword = false, startActivate = false;
					// found current entry if it exist
					String where = "time".concat(" IS NOT NULL");
					String order = "_id".concat(" DESC");
					loadCurrentEntry(call, helper, where, null, order, "1");
					// If there is no timed current entry, all three flags stay false and the
					// incoming entry is stored as rejected.
					if (currentEntry != null) {
						// From "waiting" or POA/"SSN+billing", an incoming SSN or billing entry
						// goes straight to the password check.
						if (currentEntry.matches("waiting", null, null)
								|| currentEntry.matches("POA", "SSN+billing", null)) {
							// a password request goes straight to checking
							if (entry.matches("POA", "SSN", null)
									|| entry.matches("POA", "billing", null)) {
								checkingPassword = true;
							}
						}
						else if (currentEntry.matches("POA", "SSN", "UI")
								|| currentEntry.matches("POA", "SSN", "retry-UI")) {
							if (entry.matches("POA", "SSN", null)
									|| entry.matches("POA", "billing", null)) {
								// a retry following a retry shows the prompt again
								promptRequired = currentEntry.matches(null, "SSN", "retry-UI")
										&& entry.matches(null, "SSN", "retry-UI");
								// Example: current POA/SSN/retry-UI followed by incoming
								// POA/SSN/retry-UI sets promptRequired. Incoming POA/SSN/UI
								// instead starts a check.
								checkingPassword = !promptRequired;
							}
						}
						else if (currentEntry.matches("POA", "billing", "UI")
								|| currentEntry.matches("POA", "billing", "retry-UI")) {
							if (entry.matches("POA", "SSN", null)
									|| entry.matches("POA", "billing", null)) {
								// a retry following a retry shows the prompt again
								promptRequired = currentEntry.matches(null, "billing", "retry-UI")
										&& entry.matches(null, "billing", "retry-UI");
								checkingPassword = !promptRequired;
							}
						}
						else if (((PcoPoaRecord.equalsAll(currentEntry.subState, entry.subState, "new"))
									|| (PcoPoaRecord.equalsAll(currentEntry.subState, entry.subState, "upgrade")))
								&& currentEntry.matches("POA", null, "UI")
								&& entry.matches("POA", null, "requesting")) {
							// new activate request before current one is completed
							startActivate = true;
						}
						if (promptRequired) {
							entry.detail = "UI";
						}
						else if (checkingPassword) {
							// ask the phone to check the password
							int gate = PopupKind.PCO_POA_PASSWORD.ordinal();
							Intent intent = buildServiceRequest(gate);
							// The extra keyed by the gate number names the accessor
							// "getStringArray" and the key "data". The "data" extra then carries
							// the state, subState and detail.
							intent.putExtra(Integer.toString(gate), new String[] { "getStringArray", "data" });
							intent.putExtra("data", new String[] { entry.state, entry.subState, entry.detail });
							forwardIntent(intent);
							// The stored row gets detail "checking". That value later selects the
							// follow-up request at the end of this method.
							entry.detail = "checking";
						}
					}
					// A null time keeps the row out of the "time IS NOT NULL" filter, so a
					// rejected row never becomes currentEntry.
					if (!promptRequired && !checkingPassword && !startActivate) {
						// rejected entries are stored without time stamp
						entry.time = null;
					}
					else if (entry.time == null) {
						// Treats call.rowId as an elapsedRealtime reading. Example: rowId 5000
						// while elapsedRealtime is 8000 gives snapShot 3000, so the time is the
						// wall clock minus 3 seconds.
						if (call.rowId != null) {
							// to synchronize system elapsedTime vs. currentTime
							long snapShot = SystemClock.elapsedRealtime() - call.rowId;
							entry.time = new Date(new Date().getTime() - snapShot);
						}
						else {
							entry.time = new Date();
						}
					}
					// The values are rebuilt from the edited record. Removing _id lets the
					// database assign a new row id.
					values = null;
					try {
						values = helper.buildContentValues(null, entry, null);
					}
					catch (Throwable e) {}
					values.remove("_id");
				}
				if (values != null) {
					// The table is created lazily before each write, so an insert works even
					// before any reset.
					helper.createTable(call.getWritableDb());
					try {
						call.getWritableDb().insert(helper.resolveTableName(), null, values);
						// Returns the request uri, not a uri with the row id.
						call.result = call.uri;
					}
					catch (Throwable e) {
						call.error = e;
					}
					// Cleared even when the insert failed, so the next read always queries again.
					loaded = false;
				}
			}
			call.leave(entryInfo);
			// Notification and intents happen after call.leave and outside the lock.
			if (values != null) {
				notifyQueryUri(call.uri);
			}
			// Only accepted entries, which have a time, trigger a broadcast.
			if (entry != null && entry.time != null) {
				if (entry.matches("POA", "SSN", "checking")
						|| entry.matches("POA", "billing", "checking")) {
					// request the password check result
					int gate = PopupKind.PCO_POA_PASSWORD.ordinal();
					String typeName = UserInputParcel.class.getName();
					Intent intent = buildServiceRequest(gate);
					// Asks for the result with "putStringArray", the UserInputParcel class name
					// and the String[] type name.
					intent.putExtra(Integer.toString(gate), new String[] {
						"putStringArray", typeName, ReflectionUtil.typeName(String[].class)
					});
					forwardIntent(intent);
				}
				else if (entry.matches("POA", "new", "requesting")
						|| entry.matches("POA", "upgrade", "requesting")) {
					// ask the phone to start the user activation
					Intent intent = new Intent("com.htc.intent.action.PCO_USER_ACTIVATE");
					intent.setPackage("com.android.phone");
					forwardIntent(intent);
				}
			}
			if (shouldTrace) {
				if (entry != null) {
					call.trace.append(PcoPoaRecord.describe(entry));
					if (entry.time == null) {
						call.trace.append(" rejected");
					}
				}
				else if (values != null) {
					call.trace.append(values);
				}
			}
		}
		return true;
	}

	/**
	 * Null values turn the call into a delete with the same where clause.
	 * CommandCode.applyCommands relies on this for its delete command. call.result receives the
	 * affected row count.
	 */
	@SuppressWarnings("unused")
	@Override
	public boolean updateAllowed(CallRequest call, ContentValues values, String where, String[] args) {
		// create SQL helper object once
		DbTable helper = getHelper();
		boolean shouldTrace = isLogEnabled();
		Object entryInfo = call.begin(true);
		synchronized (lock) {
			helper.createTable(call.getWritableDb());
			try {
				call.result = (values != null)
					? call.getWritableDb().update(helper.resolveTableName(), values, where, args)
					: call.getWritableDb().delete(helper.resolveTableName(), where, args);
			}
			catch (Throwable e) {
				call.error = e;
			}
			// Any update or delete can change which row is current, so the cache is dropped.
			loaded = false;
		}
		call.leave(entryInfo);
		notifyQueryUri(call.uri);
		if (shouldTrace && (values != null)) {
			PcoPoaRecord entry = PcoPoaRecord.fromValues(values);
			call.trace.append(PcoPoaRecord.describe(entry));
		}
		return true;
	}

	/**
	 * Reads every row, including rejected rows that have no time. It uses the host's cached handle
	 * because there is no call. Query and per-row dump failures are swallowed.
	 */
	@SuppressWarnings("unused")
	@Override
	public boolean dumpAllowed(PrintWriter writer) {
		ProviderHost host = (getHost());
		DbTable helper = getHelper();
		Object entryInfo = host.takeCached(true);
		LinkedList<PcoPoaRecord> entrys = null;
		synchronized (lock) {
			// read out all rows from database
			try {
				entrys = helper.queryDatabase(host.getReadableDb(), false,
						null, null, null, null, null, null, null);
			}
			catch (Throwable e) {}
		}
		host.putCached(entryInfo);
		if (entrys != null && entrys.size() > 0) {
			// write header
			String name = null;
			try {
				name = helper.resolveTableName();
			}
			catch (Throwable e) {}
			// The header carries the table name, or null if it could not be resolved, and the row
			// count.
			dumpHeader(writer, name, Long.valueOf(entrys.size()), null);
			for (PcoPoaRecord entry : entrys) {
				if (entry != null) {
					try {
						PcoPoaRecord.dump(entry, writer);
					}
					catch (Throwable e) {}
				}
			}
		}
		return true;
	}

	@Override
	public Object invoke(Operation method, Object... args) {
		switch (method) {
			case INIT:
				// The lock exists only after INIT. Any synchronized(lock) reached before INIT
				// throws NullPointerException.
				lock = new Object();
				break;
			default:
				break;
		}
		return super.invoke(method, args);
	}
}
