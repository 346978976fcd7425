/*
 * Row type for the status table, with five nullable columns, plus plain-text dump helpers.
 * findColumn returns a ColumnBinding for a known column name and, as a side effect, clears that
 * field on this object; only "field" is marked not null. dumpHeader prints a section line and
 * dumpFields prints one row.
 */
package com.htc.apputil2.cmd;

import com.htc.apputil2.ColumnBinding;
import com.htc.apputil2.DbTable;
import com.htc.apputil2.Schema;

import java.io.PrintWriter;
import java.util.Date;

/**
 * Database schema that can be used for saving segments of device status.
 */
public class StatusDump implements Schema {

	public final static int[] DEFAULT_VALUES = { 0 };
	   
/**
 * Value of the "_id" column.
 */
	public Long baseAddress;

/**
 * Value of the "field" column.
 */
	public String name;

/**
 * Value of the "data" column.
 */
	public String data;

/**
 * Value of the "date" column.
 */
	public Date date;

/**
 * Value of the "time" column.
 */
	public Long offset;
	
	private final static String TABLE = "status";
	private final static String COL_FIELD = "field";
	private final static String COL_DATA = "data";
	private final static String COL_DATE = "date";
	private final static String COL_TIME = "time";
	
/**
 * @hide
 */
	@Override
	public String getTableName() {
		return TABLE;
	}

/**
 * @hide
 */
	@Override
	public String[] getColumnNames() {
		// These five names, in this order, are the only ones getColumnSpec accepts.
		return new String[] { "_id", COL_FIELD, COL_DATA, COL_DATE, COL_TIME };
	}
	
/**
 * @hide
 */
	@Override
	public ColumnBinding findColumn(String columnName) {
		return getColumnSpec(this, columnName);
	}
	

/**
 * @hide
 */
	@Override
	public void reportError(Throwable errorReport) {
	}
		
	
/**
 * @hide
 */
	static DbTable createDefinition(String tableName) {
		return new DbTable(StatusDump.class, tableName);
	}

	/**
	 * Unknown names yield null; a null columnName throws NullPointerException at the first equals.
	 */
	private static ColumnBinding getColumnSpec(StatusDump obj, String columnName) {
		ColumnBinding field = new ColumnBinding();
		if (columnName.equals("_id")) {
			obj.baseAddress = null;
		}
		else if (columnName.equals(COL_FIELD)) {
			obj.name = null;
			field.notNull = true;
		}
		else if (columnName.equals(COL_DATA)) {
			obj.data = null;
		}
		else if (columnName.equals(COL_DATE)) {
			obj.date = null;
		}
		else if (columnName.equals(COL_TIME)) {
			obj.offset = null;
		}
		else {
			field = null;
		}
		return field;
	}
	
	
	/**
	 * The name is padded with spaces to 14 columns, or not at all when it is longer; data goes in
	 * brackets, then the hex offset and the date.
	 */
	static void dumpFields(StatusDump tobe, PrintWriter out, int longestNameLen, int dataIdt) {
		boolean any = false;
		StringBuilder line = new StringBuilder();

		int len = 0;
		if (tobe.name != null) {
			len = Math.max(0, tobe.name.length());
			line.append(tobe.name);
		}
		// pads the name to a fixed width of 14
		for (int sp = Math.max(0, 14 - len); sp > 0; sp--) {
			line.append(' ');
		}
		if (tobe.data != null) {
			line.append('[');
			line.append(tobe.data);
			line.append(']');
		}
		// Example: name "cpu", data "ok" and offset 255 give "cpu", 11 spaces, then "[ok],  0xff".
		if (tobe.offset != null) {
			any = appendSeparator(false, line);
			line.append(" 0x");
			line.append(Long.toHexString(tobe.offset.longValue()));
		}
		// After an offset, any is true, so the date gets only a space; without an offset it gets
		// ", " first.
		if (tobe.date != null) {
			appendSeparator(any, line);
			line.append(' ');
			line.append(tobe.date);
		}
		out.println(line.toString());
	}
	
	
	/**
	 * Always returns true, so a second call given that result appends nothing.
	 */
	private static boolean appendSeparator(boolean any, StringBuilder line) {
		if (!any) {
			line.append(", ");
		}
		return true;
	}
	

	
	/**
	 * Example: regName "cpu", addr 4096 and no date print " ----[cpu]---- base=0x1000".
	 */
	static void dumpHeader(PrintWriter out, String regName, Long addr, Date date) {
		StringBuilder line = new StringBuilder();
		
		line.append(" ----[");
		line.append(regName);
		line.append("]----");
		if (addr != null) {
			line.append(" base=0x");
			line.append(Long.toHexString(addr.longValue()));
		}
		if (date != null) {
			line.append(" date=");
			line.append(date);
		}
		out.println(line.toString());
	}
}
