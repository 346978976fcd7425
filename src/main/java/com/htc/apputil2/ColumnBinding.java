package com.htc.apputil2;

/**
 * Column binding info for SQLite converter <br>
 */
public class ColumnBinding extends FieldBinding {
    /**
     * Column constraint flags added to the inherited field, column name and value.
     */
    public boolean notNull, unique ;
}
