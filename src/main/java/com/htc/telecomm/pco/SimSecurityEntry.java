/*
 * Describes the version 7 "simSecurity" table as a Schema for DbTable: id, type, subId, content
 * and start and end time stamps. findColumn resolves a column name to a binding and clears the
 * matching field on the instance. dump prints one line per row.
 */
package com.htc.telecomm.pco;

import com.htc.apputil2.ColumnBinding;
import com.htc.apputil2.Schema;

import java.io.PrintWriter;
import java.util.Date;

public class SimSecurityEntry implements Schema {
	/**
	 * the supported versions of the schema
	 */
	public static final int[] supportedVersions = {
		ScmV1.VERSION
	};

	// SIM security schema for table 'simSecurity'.
	static class ScmV1 {
		static final int VERSION = 7;
		static final String TABLE_NAME = "simSecurity";
		// column names
		static final String COLUMN_ID = "_id";
		static final String COLUMN_TYPE = "type";
		static final String COLUMN_SUBSCRIBER_ID = "subId";
		static final String COLUMN_CONTENT = "content";
		static final String COLUMN_TIMESTAMP_START = "timeStamp";
		static final String COLUMN_TIMESTAMP_END = "endTimeStamp";
	}

	public Long recordId;
	public Long type;
	public Long subId;
	public String content;
	public Date timeStamp;
	public Date endTimeStamp;

	@Override
	public String getTableName() {
		return ScmV1.TABLE_NAME;
	}

	@Override
	public String[] getColumnNames() {
		return new String[] {
			ScmV1.COLUMN_ID,
			ScmV1.COLUMN_TYPE,
			ScmV1.COLUMN_SUBSCRIBER_ID,
			ScmV1.COLUMN_CONTENT,
			ScmV1.COLUMN_TIMESTAMP_START,
			ScmV1.COLUMN_TIMESTAMP_END
		};
	}

	@Override
	public void reportError(Throwable e) {
		return;
	}

	@SuppressWarnings("static-method")
	@Override
	public ColumnBinding findColumn(String column) {
		return clearField(this, column);
	}

	/**
	 * Example: "content" clears content and returns a binding with unique set. "timeStamp" clears
	 * timeStamp with a default binding. An unknown name such as "foo" returns null. A null column
	 * throws NullPointerException.
	 */
	private static ColumnBinding clearField(SimSecurityEntry EntityClass, String column) {
		ColumnBinding result = new ColumnBinding();
		if (column.equals(ScmV1.COLUMN_ID)) {
			EntityClass.recordId = null;
		}
		else {
			if (column.equals(ScmV1.COLUMN_TYPE)) {
				EntityClass.type = null;
			}
			else {
				if (column.equals(ScmV1.COLUMN_SUBSCRIBER_ID)) {
					EntityClass.subId = null;
				}
				else {
					if (column.equals(ScmV1.COLUMN_CONTENT)) {
						EntityClass.content = null;
						result.unique = true;
					}
					else {
						if (column.equals(ScmV1.COLUMN_TIMESTAMP_START)) {
							EntityClass.timeStamp = null;
						}
						else {
							if (column.equals(ScmV1.COLUMN_TIMESTAMP_END)) {
								EntityClass.endTimeStamp = null;
							}
							else {
								result = null;
							}
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Null ids print as "-". Other ids print as lower-case hex, so 26 becomes "1a".
	 */
	private void appendHex(StringBuilder builder, Long id) {
		if (id != null) {
			builder.append(Long.toHexString(id));
		}
		else {
			builder.append('-');
		}
	}

	/**
	 * Example: recordId 26, subId 1, type null and only timeStamp set print "1a: subId=1, type=-,
	 * start at <timeStamp>". With neither time set, the line ends in ", ".
	 */
	void dump(PrintWriter writer) {
		StringBuilder builder = new StringBuilder();
		// insert rowId
		appendHex(builder, recordId);
		builder.append(": subId=");
		appendHex(builder, subId);
		builder.append(", type=");
		appendHex(builder, type);
		builder.append(", ");
		if (timeStamp != null) {
			if (endTimeStamp != null) {
				builder.append("between ").append(timeStamp).append(" - ").append(endTimeStamp);
			}
			else {
				builder.append("start at ").append(timeStamp);
			}
		}
		else {
			if (endTimeStamp != null) {
				builder.append("end at ").append(endTimeStamp);
			}
		}
		writer.println(builder.toString());
	}
}
