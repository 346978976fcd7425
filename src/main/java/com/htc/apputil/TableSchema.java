/*
 * Contract for finding a ColumnInfo by name, listing columns, naming the table and reporting
 * errors.
 */
package com.htc.apputil;

public interface TableSchema {

    ColumnInfo findColumn(String name);

    String[] getColumnNames();

    String getTableName();

    void reportError(Throwable error);

}
