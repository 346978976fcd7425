/*
 * Describes the version 2 "timeStamp" table for DbTable, with _id, date and a Long time.
 * findColumn clears the named field and returns a binding, or null for an unknown column. toString
 * gives a short bracketed form through describe.
 */
package com.htc.telecomm.pco;

import com.htc.apputil2.ColumnBinding;
import com.htc.apputil2.Schema;

import java.util.Date;

public class TimeStampEntry implements Schema {

	// timeStamp schema V2 for table 'timeStamp'.
	static class TsV2 {
		static final int VERSION = 2;
		static final String TABLE_NAME = "timeStamp";
		// column names
		static final String COLUMN_ID = "_id";
		static final String COLUMN_DATE = "date";
		static final String COLUMN_TIME = "time";
	}

	// supported schema versions
	public static final int[] supportedVersions = {
		TsV2.VERSION
	};

	public Long time;
	public Date date;
	public Long recordId;

	@Override
	public String getTableName() {
		return TsV2.TABLE_NAME;
	}

	@Override
	public String[] getColumnNames() {
		return new String[] {
			TsV2.COLUMN_ID,
			TsV2.COLUMN_DATE,
			TsV2.COLUMN_TIME
		};
	}

	@Override
	public void reportError(Throwable e) {
		return;
	}

	@Override
	public String toString() {
		return describe(this);
	}

	@SuppressWarnings("static-method")
	@Override
	public ColumnBinding findColumn(String column) {
		return clearField(this, column);
	}

	/**
	 * "_id", "date" and "time" each clear their field. Any other name yields null instead of a
	 * binding.
	 */
	private static ColumnBinding clearField(TimeStampEntry EntityClass,
			String column) {
		ColumnBinding result = new ColumnBinding();
		if (column.equals(TsV2.COLUMN_ID)) {
			EntityClass.recordId = null;
		}
		else {
			if (column.equals(TsV2.COLUMN_DATE)) {
				EntityClass.date = null;
			}
			else {
				if (column.equals(TsV2.COLUMN_TIME)) {
					EntityClass.time = null;
				}
				else {
					result = null;
				}
			}
		}
		return result;
	}

	/**
	 * short description: [T id:time in hex] date.
	 */
	private static String describe(TimeStampEntry entry) {
		StringBuilder builder = new StringBuilder();
		builder.append('[').append('T');
		if (entry.recordId != null) {
			builder.append(entry.recordId);
		}
		else {
			builder.append('-');
		}
		if (entry.time != null) {
			builder.append(':').append(Long.toHexString(entry.time));
		}
		builder.append(']');
		if (entry.date != null) {
			builder.append(' ').append(entry.date.toString());
		}
		return builder.toString();
	}
}
