/*
 * Hands status reads and writes, with the same record, error buffer and SQL, straight to
 * StatusRecorder.
 */
package com.htc.apputil2.cmd;

import com.htc.apputil2.DbTable;
import com.htc.apputil2.ProviderSession;

/**
 * The class uses {@link StatusRecorder} for recording database entries.
 */
public class DelegatingRequest extends StatusRecorder {

	public DelegatingRequest(ProviderSession session, DbTable table) {
		super(session, table);

	}

	/**
	 * Both overrides only forward, so any change in behavior lives in StatusRecorder.
	 */
	@Override
	public StatusDump readStatus(Enum record, StringBuilder errors, String querySql) {
		return super.readStatus(record, errors, querySql);
	}

	@Override
	public Throwable writeStatus(Enum record, StatusDump value, StringBuilder errors, String selectSql) {
		return super.writeStatus(record, value, errors, selectSql);
	}
	
}
