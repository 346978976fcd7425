package com.htc.apputil2;

/**
 *  Database schema info for <br>
 *  passing in to entity converter to convert between SQLite type and Java type <br>
 *  converter has ability to know if column exists or not <br>
 */
public interface Schema {
    public String[] getColumnNames();
    /**
     * Lets a converter look up a single column's binding by its name.
     */
    public ColumnBinding findColumn(String columnName);
    public String getTableName() ;

    public void reportError(Throwable error) ;
}
