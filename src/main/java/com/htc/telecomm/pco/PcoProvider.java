/*
 * Content provider that serves the current PCO record together with the latest POA status row to
 * callers holding a platform permission. Inserts from the provider's own uid may store PCO and PDN
 * values as new rows, while status fields go to the pcopoa table. Queries merge the cached newest
 * PCO row and the newest POA row into a one-row cursor shaped by a requested version. Table work
 * runs between request enter or begin and leave, under mLock, which is created on INIT.
 * mCacheLoaded and mPco hold the current record until an insert or update clears them.
 */
package com.htc.telecomm.pco;

import android.content.ContentValues;
import android.database.MatrixCursor;
import android.text.TextUtils;

import com.htc.apputil2.DbTable;
import com.htc.apputil2.Operation;
import com.htc.apputil2.ProviderHost;
import com.htc.apputil2.ProviderSession;
import com.htc.apputil2.cmd.CallRequest;
import com.htc.apputil2.cmd.DelegatingRequest;
import com.htc.apputil2.cmd.PermissionProvider;
import com.htc.apputil2.cmd.StatusDump;
import com.htc.telecomm.FeatureFlags;
import com.htc.telecomm.HtcDefinition;

import java.io.PrintWriter;
import java.util.Date;
import java.util.LinkedList;

import lombok.SneakyThrows;

class PcoProvider extends PermissionProvider {

	/**
	 * Created in invoke on INIT; every synchronized block uses it, so INIT must run before any
	 * table work.
	 */
	private Object mLock;
	private DbTable mPcoEntryHelper;
	private DbTable mLogEntryHelper;
	/**
	 * True once mPco reflects the table; a stored PCO/PDN row and any update or delete reset it so
	 * the next read queries again.
	 */
	private boolean mCacheLoaded;
	/**
	 * Newest row with a positive priority, or null when none exists or its query failed.
	 */
	private PcoRecord mPco;

	@Override
	public String getBasePath() {
		return "pco";
	}

	@Override
	public String getExpectedPackage() {
		return "com.htc.telecomm.global";
	}

	@Override
	public boolean isAllowed(CallRequest request) {

		// Only query and insert are granted, and only with the permission; a null or any other
		// operation is refused.
		boolean allowed = false;

		if (request.operation != null) {
			switch (request.operation) {
			case PROVIDER_QUERY:
			case PROVIDER_INSERT:
				if (hasPermission(getContext(), "com.htc.permission.APP_PLATFORM")) {
					allowed = true;
				}
				break;

			}
		}

		return allowed;
	}

	@Override
	public long[] getCallerIds(boolean forUpdating) {
		return (forUpdating ? HtcDefinition.SECONDARY_RETRY_DELAYS : HtcDefinition.PRIMARY_RETRY_DELAYS);
	}

	/**
	 * Created lazily under the lock, so concurrent callers share one table helper.
	 */
	private DbTable getPcoEntryHelper() {
		synchronized (mLock) {
			if (mPcoEntryHelper == null) {
				mPcoEntryHelper = new DbTable(PcoRecord.class, getComponentTag());
			}
		}
		return mPcoEntryHelper;
	}

	private DbTable getLogEntryHelper() {
		synchronized (mLock) {
			if (mLogEntryHelper == null) {
				mLogEntryHelper = new DbTable(PcoPoaRecord.class, getComponentTag());
			}
		}
		return mLogEntryHelper;
	}

	/**
	 * Returns the last threshold before the first one greater than level, or null for a null level
	 * or one below the first threshold; with thresholds {1, 5, 9}, level 6 stops at 9 and returns
	 * 5, and level 20 runs off the end and returns 9.
	 */
	private Integer levelFor(Integer level) {

		if (level != null) {
			int i;
			for (i = 0; i < PcoRecord.thresholds.length; i++) {
				if (PcoRecord.thresholds[i] > level) {
					break;
				}
			}
			if (i > 0) {
				return PcoRecord.thresholds[i - 1];
			}
		}
		return null;
	}

	@Override
	@SneakyThrows
	public boolean resetWithIds(CallRequest request, Integer prevId, Integer nextId) {
		Integer prevLevel = levelFor(prevId);
		Integer nextLevel = levelFor(nextId);
		// The table changes only when the threshold bucket changes. Leaving a bucket drops it and
		// entering one creates it. When both happen, a failed drop skips the create.
		if (!sameLongValue(prevLevel, nextLevel)) {
			DbTable helper = getPcoEntryHelper();
			if (helper != null) {
				// The error is rethrown only after leave, so the request is released before the
				// exception escapes.
				Object owner = request.begin(true);
				synchronized (mLock) {
					if (prevLevel != null) {
						request.error = helper.dropTable(request.getWritableDb());
					}
					if (nextLevel != null && (prevLevel == null || request.error == null)) {
						request.error = helper.createTable(request.getWritableDb());
					}
				}
				request.leave(owner);
				if (request.error != null) {
					throw request.error;
				}
			}
		}
		return true;
	}

	/**
	 * Caller must hold mLock. Returns true when it ran the query and false when the cache was
	 * already loaded; a failed query records the error on the request, clears mPco and still marks
	 * the cache loaded.
	 */
	private boolean loadCurrentPco(CallRequest request, DbTable helper, String where, String[] whereArgs, String orderBy, String limit) {

		if (!mCacheLoaded) {

			LinkedList<PcoRecord> logs;
			try {
				logs = helper.queryDatabase(request.getReadableDb(), false, null, null, null, where, whereArgs, orderBy, limit);
			}
			catch (Throwable tr) {
				request.error = tr;
				logs = null;
			}

			if (logs != null && logs.size() > 0) {
				mPco = logs.getFirst();
			} else {
				mPco = null;
			}

			mCacheLoaded = true;
			return true;
		}

		return false;
	}

	@Override
	public boolean queryAllowed(CallRequest request, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

		if (request.count != null && isOwnUid(request.count)
		    && sortOrder != null) {
			// sorted query from our own uid reads the raw table
			Object owner = request.enter(true);
			synchronized (mLock) {
				try {
					request.result = buildStrictQuery("pco", getComponentTag())
						.query(request.getReadableDb(), projection, selection, selectionArgs, null, null, sortOrder, null);
				}
				catch (Throwable tr) {
					request.error = tr;
				}
			}
			request.leave(owner);
			return true;
		}

		PcoRecord pco = null;

		// select the latest PCO entry with a positive priority
		String where = "priority".concat(" > 0");
		String orderBy = "_id".concat(" DESC");
		boolean tracked = isLogEnabled();

		LinkedList<PcoPoaRecord> logs = null;
		DbTable helper = getPcoEntryHelper();

		if (helper != null) {
			Object owner = request.enter(true);
			synchronized (mLock) {
				// update current PCO
				if (!loadCurrentPco(request, helper, where, null, orderBy, "1")
					&& tracked) {
					request.trace.append("(c) ");
				}
				pco = mPco;

				ProviderSession session = null;
				try {
					// POA rows are read only with the feature on; any failure leaves logs null,
					// which the cursor code treats as having no POA record.
					if (FeatureFlags.isPcoFeatureEnabled()) {
						helper = getLogEntryHelper();
						session = createSession();
						logs = helper.queryCursor(session, helper.resolveTableName(), null, null, null, null, null, null);
					}
				}
				catch (Throwable tr) {
				}

				if (session != null) {
					try {
						session.close();
					}
					catch (Throwable tr) {
					}
				}
			}
			request.leave(owner);
		}

		MatrixCursor result = null;
		// With the feature off, request.result becomes null and no cursor is returned.
		if (FeatureFlags.isPcoFeatureEnabled()) {
			// Starts at the newest release entry and steps down while the requested string sorts
			// lexicographically before the current entry, stopping at 0; without a version
			// parameter the newest entry is used.
			int version = PcoRecord.releaseDates.length - 1;

			if (request.uri != null) {
				String pcoVersion = null;
				try {
					pcoVersion = request.uri.getQueryParameter("version");
				}
				catch (Throwable tr) {
				}

				if (pcoVersion != null) {
					while (version > 0
					        && pcoVersion.compareTo(PcoRecord.releaseDates[version]) < 0) {
						version--;
					}
				}
			}

			result = new MatrixCursor(new String[] {"version", "sku", "pco", "pdn", "state", "subState", "detail", "time"});

			// fill the version, sku and the cached pco/pdn values
			String[] values = new String[] {
				PcoRecord.releaseDates[version],
				PcoRecord.getPlanType(),
				(pco != null ? pco.pco : null),
				(pco != null ? pco.pdn : null), null, null, null, null};

			// state, subState, detail and time depend on the requested version
			// and on the latest POA record
			boolean overwriteWithTail = true;

			// The last entry returned is treated as the latest POA record.
			PcoPoaRecord poa = null;
			Date lastDate = null;
			if (logs != null && logs.size() > 0) {
				poa = logs.getLast();
				if (poa != null) {
					lastDate = poa.time;
				}
			}

			// Version 0 fills its own columns except for a record in the POA state, which falls
			// through to the tail copy below; higher versions report idle only when there is no
			// POA record but a PCO value exists, and otherwise copy the POA row if there is one.
			switch (version) {
			case 0:
				if (poa != null && poa.matches("POA", null, null)) {
					// keep the POA record as it is
				} else if (poa != null && poa.matches("waiting", null, null)) {

					// Default sub-state, used when the status dump has no data or cannot be read.
					String subState = "SSN+billing";

					ProviderSession session = null;
					try {
						DbTable statusHelper = new DbTable(StatusDump.class, getComponentTag());
						session = createSession();
						StatusDump status = new DelegatingRequest(session, statusHelper)
							.readStatus(HtcDefinition.PROVIDER_FIELD_STATUS.PCO_SING_IN_SCREEN, null, null);
						if (status != null && !TextUtils.isEmpty(status.data)) {
							subState = status.data;
						}
					}
					catch (Throwable tr) {
					}

					if (session != null) {
						try {
							session.close();
						}
						catch (Throwable tr) {
						}
					}

					values[4] = "POA";
					values[5] = subState;
					values[6] = "UI";
					values[7] = ((lastDate == null) ? null : lastDate.toString());
					overwriteWithTail = false;
				} else {
					// For version 0 the state column carries the PCO value itself, with the
					// sub-state set to idle.
					values[4] = (pco == null ? null : pco.pco);
					values[5] = "idle";
					values[6] = null;
					values[7] = null;
					overwriteWithTail = false;
				}
				break;

			case 1:
				if (poa == null && pco != null && pco.pco != null) {
					values[4] = "idle";
					values[5] = null;
					values[6] = null;
					values[7] = null;
				}
				break;

			default:
				if (poa != null || pco == null || pco.pco == null) {
					break;
				}
				values[4] = "idle";
				values[5] = null;
				values[6] = null;
				values[7] = null;
				break;
			}

			if (overwriteWithTail && poa != null) {
				values[4] = poa.state;
				values[5] = poa.subState;
				values[6] = poa.detail;
				values[7] = ((lastDate == null) ? null : lastDate.toString());
			}

			// Falls back to the PCO record's time when no POA time was set.
			if (values[7] == null && pco != null && pco.time != null) {
				values[7] = pco.time.toString();
			}

			result.addRow(values);
		}

		request.result = result;
		if (tracked) {
			request.trace.append(PcoRecord.describe(pco));
		}
		return true;
	}

	@Override
	public boolean insertAllowed(CallRequest request, ContentValues initialValues) {

		// Calls from the provider's own uid may write PCO and PDN; other callers only contribute
		// status fields and are stamped with their uid and a default priority of 3.
		boolean selfCall = (request.count != null && isOwnUid(request.count));

		boolean tracked = isLogEnabled();
		PcoRecord pco = PcoRecord.fromValues(initialValues);
		if (!selfCall) {

			if (request.count != null) {
				pco.uid = Long.valueOf(request.count);
			}
			if (pco.priority == null) {
				pco.priority = Long.valueOf(3);
			}

			// request from another uid, PCO and PDN values must be NULL
			pco.pco = null;
			pco.pdn = null;
		}

		// keepDate is always false for other callers, because their PCO and PDN were cleared
		// above.
		boolean keepDate = (!TextUtils.isEmpty(pco.pco) || !TextUtils.isEmpty(pco.pdn));
		boolean keepTail = false;
		if (!(TextUtils.isEmpty(pco.state) && TextUtils.isEmpty(pco.subState) && TextUtils.isEmpty(pco.detail))) {
			keepTail = true;
		}
		if (!FeatureFlags.isPcoFeatureEnabled()) {
			keepTail = false;
		}

		// A request with neither values nor status fields, or with status fields while the feature
		// is off, changes nothing but still returns true.
		if (!keepDate && !keepTail) {
			pco = null;
		}

		if (pco != null) {
			String where = "priority".concat(" > 0");
			String orderBy = "_id".concat(" DESC");
			DbTable helper = getPcoEntryHelper();
			Object owner = request.begin(true);
			synchronized (mLock) {
				if (!selfCall) {
					// Other callers get here only with status fields and the feature on; the cache
					// is loaded first so the following check reads the current row.
					loadCurrentPco(request, helper, where, null, orderBy, "1");
					// if current pco value is PCO5, then we should update anyway
					keepTail = (mPco != null && TextUtils.equals(mPco.pco, "PCO5"));
				}
				if (keepTail) {

					// Copies the caller's values and strips the PCO-table columns, so the pcopoa
					// row holds only status fields and the resolved uid.
					ContentValues values = new ContentValues(initialValues);
					values.remove("_id");
					values.remove("priority");

					// keep PCO/PDN out of the pcopoa table
					values.remove("pco");
					values.remove("pdn");

					// make sure uid assigned
					values.remove("uid");
					if (pco.uid != null) {
						values.put("uid", pco.uid);
					}

					ProviderSession session = null;
					try {
						session = createSession();
						request.result = session.insert3("pcopoa", values);
					}
					catch (Throwable tr) {
						request.error = tr;
					}

					if (session != null) {
						try {
							session.close();
						}
						catch (Throwable tr) {
						}
					}
				}

				if (keepDate) {

					// store the PCO and PDN as new record
					ContentValues values = null;
					try {
						// A failure while building the values skips the insert and leaves the
						// cache valid.
						values = helper.buildContentValues(null, pco, null);
					}
					catch (Throwable tr) {
					}

					if (values != null) {
						values.remove("_id");
						// Makes sure the table exists before inserting, since resetWithIds may
						// have dropped it.
						helper.createTable(request.getWritableDb());
						try {
							request.getWritableDb().insert(helper.resolveTableName(), null, values);
							// When both parts run, this replaces the pcopoa insert result with the
							// request uri.
							request.result = request.uri;
						}
						catch (Throwable tr) {
							request.error = tr;
						}
						// invalidate cached PCO
						mCacheLoaded = false;
					}
				}
			}
			request.leave(owner);

			// Inserts from the provider's own uid are not traced.
			if (tracked && !selfCall) {
				request.trace.append(' ');
				request.trace.append(PcoRecord.describe(pco));
			}
		}

		return true;
	}

	@Override
	public boolean updateAllowed(CallRequest request, ContentValues values, String where, String[] whereArgs) {

		DbTable helper = getPcoEntryHelper();
		boolean tracked = isLogEnabled();

		Object owner = request.begin(true);
		synchronized (mLock) {
			// make sure table created
			helper.createTable(request.getWritableDb());
			try {
				// Null values turn the update into a delete with the same where clause; the result
				// is the affected row count.
				request.result = (values != null
				              ? request.getWritableDb().update(helper.resolveTableName(), values, where, whereArgs)
				              : request.getWritableDb().delete(helper.resolveTableName(), where, whereArgs));
			}
			catch (Throwable tr) {
				request.error = tr;
			}
			// invalidate cached PCO
			mCacheLoaded = false;
		}
		request.leave(owner);

		if (tracked && values != null) {
			PcoRecord pco = PcoRecord.fromValues(values);
			request.trace.append(PcoRecord.describe(pco));
		}
		return true;
	}

	@Override
	public boolean dumpAllowed(PrintWriter writer) {
		ProviderHost host = getHost();
		DbTable helper = getPcoEntryHelper();
		// The cached host token is taken and handed back around the read, and the dump is written
		// after the lock is released.
		Object token = host.takeCached(true);

		LinkedList<PcoRecord> logs = null;
		synchronized (mLock) {
			try {
				logs = helper.queryDatabase(host.getReadableDb(), false, null, null, null, null, null, null, null);
			}
			catch (Throwable tr) {
			}
		}
		host.putCached(token);

		if (logs != null && logs.size() > 0) {

			String tableName = null;
			try {
				tableName = helper.resolveTableName();
			}
			catch (Throwable tr) {
			}

			// Nothing is printed, not even a header, when the table is empty or cannot be read.
			dumpHeader(writer, tableName, (long)logs.size(), null);

			for (PcoRecord pco : logs) {
				if (pco != null) {
					try {
						PcoRecord.dump(pco, writer);
					}
					catch (Throwable tr) {
					}
				}
			}
		}

		return true;
	}

	@Override
	public Object invoke(Operation op, Object... params) {

		switch (op) {
		case INIT:
			// The lock is created before INIT is passed to the superclass, so it exists for any
			// work that follows.
			mLock = new Object();
			break;
		}
		return super.invoke(op, params);
	}

}
