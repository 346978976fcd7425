/*
 * Adds flags to FieldInfo that mark a column as a primary key or as unique.
 */
package com.htc.apputil;

public class ColumnInfo extends FieldInfo {

    public boolean primaryKey;

    public boolean unique;

}
