/*
 * Maps a schema class that implements TableSchema onto an SQLite table. It creates and drops the
 * table, turns a schema instance into ContentValues for writing, and turns query cursors back into
 * lists of new schema instances. The column-to-field mapping is built lazily, the first time
 * createTable, buildContentValues or a query needs it. To build it, the code creates a schema
 * instance, fills its fields with marker values and watches which field the schema's findColumn
 * writes; the result is cached in columns and tableName under one lock. String and byte[] columns
 * flagged unique pass through a KeyManager, encrypted on write and decrypted on read. Create and
 * drop return their failure as a Throwable, while the build and query methods rethrow it unchecked
 * once the lock is released.
 */
package com.htc.apputil;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.LinkedList;

/**
 * Each instance serves one schema class and keeps its column mapping, so reusing an instance
 * avoids rebuilding the mapping by reflection.
 */
public class DbTable {
    /**
     * A null class is rejected as well as one that does not implement TableSchema, so later casts
     * of new instances to TableSchema cannot fail; the class is not instantiated here, so a
     * missing constructor only shows up on first use.
     */
    DbTable(Class _definitionClass, String _logTag) {
        definitionClass = _definitionClass;
        logTag = _logTag;
        boolean interfaceNeeded = true;
        if (definitionClass != null) {
            interfaceNeeded = !TableSchema.class.isAssignableFrom(definitionClass);
        }
        if (interfaceNeeded) throw new IllegalArgumentException("Class need to implement DbDefinition interface");
        lock = new Object();
    }

    /**
     * Builds a fresh schema instance on each call and asks it for its name; createDefinition
     * rethrows construction failures unchecked, so this can throw, and it gives null only if no
     * instance came back.
     */
    String getTableName() {
        TableSchema def = createDefinition();
        String name = null;
        if (def != null) {
            name = def.getTableName();
        }
        return name;
    }

    /**
     * Returns null on success, or the failure instead of throwing; a schema that cannot be built,
     * a null database or an empty table name all give a new IllegalArgumentException without
     * touching the database.
     */
    Throwable dropTable(SQLiteDatabase db) {
        String tableName = null;
        Throwable e = null;
        try {
            tableName = getTableName();
        }
        catch (Throwable error) {
            e = error;
        }
        if (e != null || db == null || TextUtils.isEmpty(tableName)) {
            return new IllegalArgumentException();
        }
        // Example: a schema named notes gives DROP TABLE IF EXISTS notes; the name is appended
        // unquoted.
        StringBuilder sqlText = new StringBuilder();
        sqlText.append("DROP TABLE IF EXISTS");
        sqlText.append(' ');
        sqlText.append(tableName);
        sqlText.append(';');
        // Shares the lock with createTable and the column mapping, so a drop cannot interleave
        // with a create on the same DbTable.
        synchronized (lock) {
            boolean executed = false;
            // The loop runs execSQL once: success ends it through executed, and a failure is
            // recorded and breaks out.
            while (!executed) {
                try {
                    db.execSQL(sqlText.toString());
                    executed = true;
                }
                catch (Throwable error) {
                    e = error;
                    break;
                }
            }
        }
        if (isLoggingEnabled()) {
            if (!TextUtils.isEmpty(logTag)) {
                Log.i(logTag, sqlText.toString(), e);
            }
        }
        return e;
    }

    Throwable createTable(SQLiteDatabase db) {
        // The whole build-and-execute runs under the lock because initColumns writes the shared
        // columns and tableName fields.
        synchronized (lock) {
            Throwable e = null;
            // The mapping is built only once; after a failed attempt columns stays null, so the
            // next call tries again.
            if (columns == null) e = initColumns();
            // tableName here is the field filled by initColumns, not a fresh getTableName call; a
            // mapping failure is not returned as is but replaced by a new
            // IllegalArgumentException.
            if (e != null || columns == null || db == null || TextUtils.isEmpty(tableName)) {
                return new IllegalArgumentException();
            }
            StringBuilder sqlText = new StringBuilder();
            sqlText.append("CREATE TABLE IF NOT EXISTS");
            sqlText.append(' ');
            sqlText.append(tableName);
            boolean columnAdded = false;
            for (int index = 0; index < columns.length; ++index) {
                // Placeholder entries for names the schema did not bind to a field have no field
                // and produce no column.
                if (columns[index].field == null) continue;
                if (TextUtils.isEmpty(columns[index].columnName)) continue;
                boolean primaryKey = columns[index].primaryKey;
                // The unique flag decides how strings are stored: buildContentValues writes such
                // values as encrypted bytes, so their column is BLOB rather than TEXT.
                boolean encryptionKey = columns[index].unique;
                Class primaryKeyType = columns[index].field.getType();
                String primaryKeyDataType = null;
                String primaryKeyDefaultValue = null;
                // A loop used as a breakable block: each type branch sets the SQL type and breaks,
                // and the final break covers unsupported types.
                while (true) {
                    if (primaryKeyType == null) break;
                    // Defaults come from the value the schema assigned while describing the
                    // column, e.g. a Boolean true gives DEFAULT 1; String, Date and byte[] columns
                    // never get a DEFAULT.
                    if (primaryKeyType == Boolean.class) {
                        Boolean fv = (Boolean) columns[index].value;
                        String fvText = null;
                        if (fv != null) fvText = fv.booleanValue() ? "1" : "0";
                        primaryKeyDataType = "INTEGER";
                        primaryKeyDefaultValue = fvText;
                        break;
                    }
                    if (primaryKeyType == Integer.class) {
                        Integer fv = (Integer) columns[index].value;
                        String fvText = null;
                        if (fv != null) fvText = fv.toString();
                        primaryKeyDataType = "INTEGER";
                        primaryKeyDefaultValue = fvText;
                        break;
                    }
                    if (primaryKeyType == Long.class) {
                        Long fv = (Long) columns[index].value;
                        String fvText = null;
                        if (fv != null) fvText = fv.toString();
                        primaryKeyDataType = "INTEGER";
                        primaryKeyDefaultValue = fvText;
                        break;
                    }
                    if (primaryKeyType == String.class) {
                        primaryKeyDataType = encryptionKey ? "BLOB" : "TEXT";
                        break;
                    }
                    if (primaryKeyType == Date.class) {
                        primaryKeyDataType = "INTEGER";
                        break;
                    }
                    // Compares against the byte[] class, taken from an empty array.
                    if (primaryKeyType == (new byte[0]).getClass()) {
                        primaryKeyDataType = "BLOB";
                        break;
                    }
                    if (primaryKeyType == Float.class) {
                        Float fv = (Float) columns[index].value;
                        String fvText = null;
                        if (fv != null) fvText = fv.toString();
                        primaryKeyDataType = "REAL";
                        primaryKeyDefaultValue = fvText;
                        break;
                    }
                    break;
                }
                // Fields of any other type produce no column.
                if (primaryKeyDataType == null) continue;
                // The first column written opens the list; later ones are separated by a comma.
                if (!columnAdded) {
                    sqlText.append(' ');
                    sqlText.append('(');
                }
                else {
                    sqlText.append(',');
                    sqlText.append(' ');
                }
                sqlText.append(columns[index].columnName);
                sqlText.append(' ');
                sqlText.append(primaryKeyDataType);
                // The primaryKey flag only adds NOT NULL; the PRIMARY KEY clause goes to whichever
                // column is written first.
                if (primaryKey) {
                    sqlText.append(' ');
                    sqlText.append("NOT NULL");
                }
                if (primaryKeyDefaultValue != null) {
                    sqlText.append(' ');
                    sqlText.append("DEFAULT");
                    sqlText.append(' ');
                    sqlText.append(primaryKeyDefaultValue);
                }
                // Example: a first column id of type Long with primaryKey set and value 0, then a
                // unique String title, gives CREATE TABLE IF NOT EXISTS notes (id INTEGER NOT NULL
                // DEFAULT 0 PRIMARY KEY, title BLOB);
                if (!columnAdded) {
                    sqlText.append(' ');
                    sqlText.append("PRIMARY KEY");
                }
                columnAdded = true;
            }
            if (columnAdded) {
                sqlText.append(')');
            }
            sqlText.append(';');
            // The same single-attempt loop as in dropTable; the error, if any, becomes the return
            // value.
            boolean executed = false;
            while (!executed) {
                try {
                    db.execSQL(sqlText.toString());
                    executed = true;
                }
                catch (Throwable error) {
                    e = error;
                    break;
                }
            }
            if (isLoggingEnabled()) {
                if (!TextUtils.isEmpty(logTag)) {
                    Log.i(logTag, sqlText.toString(), e);
                }
            }
            return e;
        }
    }

    /**
     * Reads the named fields of data into ContentValues, converting each to a type SQLite stores:
     * Boolean to 1 or 0, Date to epoch milliseconds, and unique String or byte[] values to
     * key-encrypted bytes. Null data or a null or empty name list gives null without an error.
     */
    ContentValues buildContentValues(KeyManager key, TableSchema data, String[] columnNames) {
        ContentValues values = null;
        Throwable e = null;
        if (data != null) {
            if (columnNames != null && columnNames.length > 0) {
                synchronized (lock) {
                    if (columns == null) e = initColumns();
                    if (columns != null && e == null) {
                        // Each requested name is resolved first; unknown names stay null and are
                        // skipped, so the result may hold fewer entries than names.
                        ColumnInfo[] source = new ColumnInfo[columnNames.length];
                        int index = 0;
                        while (index < columnNames.length) {
                            source[index] = findColumn(columns, columnNames[index]);
                            index += 1;
                        }
                        boolean anyValueAdded = false;
                        values = new ContentValues();
                        index = 0;
                        while (index < columnNames.length) {
                            // Placeholders without a field are skipped as well.
                            if (source[index] != null && source[index].field != null) {
                                Field field = source[index].field;
                                Class fieldType = field.getType();
                                boolean encrypted = source[index].unique;
                                try {
                                    if (fieldType != null) {
                                        // Null field values are still put, so the column is
                                        // written as NULL rather than left out.
                                        if (fieldType == Boolean.class) {
                                            Boolean v = (Boolean) field.get(data);
                                            Long ret = null;
                                            if (v != null) ret = v.booleanValue() ? 1L : 0L;
                                            values.put(source[index].columnName, ret);
                                            anyValueAdded = true;
                                        }
                                        else if (fieldType == Integer.class) {
                                            Integer ret = (Integer) field.get(data);
                                            values.put(source[index].columnName, ret);
                                            anyValueAdded = true;
                                        }
                                        else if (fieldType == Long.class) {
                                            Long ret = (Long) field.get(data);
                                            values.put(source[index].columnName, ret);
                                            anyValueAdded = true;
                                        }
                                        else if (fieldType == String.class) {
                                            String v = (String) field.get(data);
                                            // Only non-null strings are encrypted; they become
                                            // bytes in the platform default charset, which
                                            // readRows reverses with new String(bytes).
                                            if (encrypted && v != null) {
                                                // Without a key an encrypted column fails with an
                                                // IllegalArgumentException, which is caught below
                                                // like any other field error.
                                                if (key == null) throw new IllegalArgumentException("EncryptionKey required");
                                                byte[] ret = key.encrypt(v.getBytes());
                                                values.put(source[index].columnName, ret);
                                                anyValueAdded = true;
                                            }
                                            else {
                                                values.put(source[index].columnName, v);
                                                anyValueAdded = true;
                                            }
                                        }
                                        else if (fieldType == Date.class) {
                                            Date v = (Date) field.get(data);
                                            Long ret = null;
                                            if (v != null) ret = Long.valueOf(v.getTime());
                                            values.put(source[index].columnName, ret);
                                            anyValueAdded = true;
                                        }
                                        else if (fieldType == (new byte[0]).getClass()) {
                                            byte[] v = (byte[]) field.get(data);
                                            // Empty arrays are stored as they are, unencrypted;
                                            // readRows also only decrypts non-empty blobs, so the
                                            // two stay in step.
                                            if (encrypted && v != null && v.length > 0) {
                                                if (key == null) throw new IllegalArgumentException("EncryptionKey required");
                                                byte[] ret = key.encrypt(v);
                                                values.put(source[index].columnName, ret);
                                                anyValueAdded = true;
                                            }
                                            else {
                                                values.put(source[index].columnName, v);
                                                anyValueAdded = true;
                                            }
                                        }
                                        else if (fieldType == Float.class) {
                                            Float v = (Float) field.get(data);
                                            values.put(source[index].columnName, v);
                                            anyValueAdded = true;
                                        }
                                    }
                                }
                                catch (Throwable error) {
                                    // Only the first error is kept, and the loop goes on with the
                                    // remaining columns; that error is thrown at the end, so one
                                    // bad column makes the whole call fail even though other
                                    // values were filled.
                                    if (e == null) e = error;
                                }
                            }
                            ++index;
                        }
                        // If nothing was put, e.g. every name was unknown or of an unsupported
                        // type, the result is null and a NoSuchFieldException is thrown unless an
                        // earlier error already explains it.
                        if (!anyValueAdded) {
                            values = null;
                            if (e == null) e = new NoSuchFieldException();
                        }
                    }
                }
            }
        }
        // Thrown only after the lock is released.
        if (e != null) throw throwUnchecked(e);
        return values;
    }

    /**
     * Lists every column that has a field, minus the names in columnFilters, then drops nulls and
     * duplicates through distinct. Example: mapped id, title and body with the filter {body} gives
     * {id, title}; a filter that covers every column gives null.
     */
    private String[] filterColumns(String[] select, String[] columnFilters) {
        // Callers hold the lock and have already mapped columns; a null columns array would throw
        // here.
        String select2[] = new String[columns.length];
        for (int index=0; index<columns.length; ++index) {
            if ((columns[index] != null) && (columns[index].field != null)) {
                select2[index] = columns[index].columnName;
                if ((select2[index] != null) && (indexOf(columnFilters, select2[index]) != null)) select2[index] = null;
            }
        }
        return distinct(select2);
    }

    /**
     * Queries through a ProviderSession instead of a database and turns each row into a new schema
     * instance. The selected columns are the mapped ones minus columnFilters; columnNames only
     * decides which of them may be missing from the cursor.
     */
    LinkedList queryWithProvider(ProviderSession providerSession, String orderBy, KeyManager key, String[] columnNames, String[] columnFilters, String where, String[] lookup, String limit) {
        Throwable e = null;
        LinkedList values = null;
        Cursor cursor = null;
        synchronized (lock) {
            if (columns == null) e = initColumns();
            if (columns != null && e == null) {
                String[] queryColumns = filterColumns(columnNames, columnFilters);
                int rowCount = 0;
                // With no column left to select, no query runs and null is returned.
                if (queryColumns != null && queryColumns.length > 0) {
                    try {
                        cursor = providerSession.query2(orderBy, queryColumns, where, lookup, limit);
                        // The row count is taken up front; readRows uses it to pad the list with
                        // error-carrying entries when reading stops early.
                        if (cursor != null) rowCount = cursor.getCount();
                    }
                    catch (Throwable error) {
                        e = error;
                    }
                    if (cursor != null) {
                        // Rows are read only if the query call raised nothing; the cursor is
                        // closed either way, and close failures are ignored so they cannot replace
                        // the result.
                        if (e == null) values = readRows(cursor, rowCount, key, queryColumns, columnNames);
                        try {
                            cursor.close();
                        }
                        catch (Throwable error) {
                        }
                    }
                }
            }
        }
        // Errors, including a failed mapping, are rethrown unchecked outside the lock.
        if (e != null) throw throwUnchecked(e);
        return values;
    }

    /**
     * Follows the same flow as queryWithProvider, but runs the query directly on db through an
     * SQLiteQueryBuilder with an optional DISTINCT and an orderBy; no grouping, having or limit is
     * passed.
     */
    LinkedList queryWithBuilder(SQLiteDatabase db, boolean distinct, KeyManager key, String[] columnNames, String[] columnFilters, String where, String[] lookup, String orderBy) {
        Throwable e = null;
        LinkedList values = null;
        Cursor cursor = null;
        synchronized (lock) {
            if (columns == null) e = initColumns();
            if (columns != null && e == null) {
                String[] queryColumns = filterColumns(columnNames, columnFilters);
                int rowCount = 0;
                if (queryColumns != null && queryColumns.length > 0) {
                    // The table name comes from a fresh schema instance here rather than from the
                    // cached tableName field.
                    SQLiteQueryBuilder builder = createQueryBuilder(getTableName(), distinct);
                    if (builder != null) {
                        try {
                            // where and lookup become the selection and its bound arguments.
                            cursor = builder.query(db, queryColumns, where, lookup, null, null, orderBy, null);
                            if (cursor != null) rowCount = cursor.getCount();
                        }
                        catch (Throwable error) {
                            e = error;
                        }
                        if (cursor != null) {
                            if (e == null) values = readRows(cursor, rowCount, key, queryColumns, columnNames);
                            try {
                                cursor.close();
                            }
                            catch (Throwable error) {
                            }
                        }
                    }
                }
            }
        }
        if (e != null) throw throwUnchecked(e);
        return values;
    }

    /**
     * Creates a new schema instance on every call by invoking the executable found for
     * definitionClass with an empty parameter list. If the lookup gives nothing, an
     * InstantiationException is thrown; any error is rethrown unchecked.
     */
    private TableSchema createDefinition() {
        Throwable e = null;
        TableSchema def = null;
        try {
            // definitionInstance holds the looked-up executable, not a schema instance; it is
            // cached and reused by every later call.
            if (definitionInstance == null) {
                definitionInstance = ReflectionHelper.getExecutable(definitionClass, null, new Class[0]);
            }
            if (definitionInstance != null) {
                def = (TableSchema) ReflectionHelper.invokeExecutable(definitionInstance, null);
            }
            else
            {
                if (e == null) e = new InstantiationException("Class implements DbDefinition need to have default constructor");
            }
        }
        catch (Throwable error) {
            e = error;
        }
        if (e != null) throw throwUnchecked(e);
        return def;
    }

    /**
     * Builds and caches the column mapping. It reads the table name and column names from a schema
     * instance, deduplicates the names, then binds each name to one declared field through
     * resolveField. It returns the first error instead of throwing and leaves columns null on any
     * failure.
     */
    private Throwable initColumns() {
        Throwable e = null;
        TableSchema def = null;
        // A single-pass loop: every failure breaks out to the return.
        do {
            try {
                def = createDefinition();
                if (def == null) break;
                tableName = def.getTableName();
            }
            catch (Throwable error) {
                e = error;
                break;
            }
            String[] columnNames = null;
            try {
                columnNames = def.getColumnNames();
                e = null;
            }
            catch (Throwable error) {
                e = error;
                columnNames = null;
            }
            if (columnNames != null) {
                try {
                    // Duplicate and empty names are dropped, keeping first occurrences in order; a
                    // list made only of empty names becomes null and is rejected.
                    columnNames = distinct(columnNames);
                    if (columnNames == null) {
                        if (e == null) e = new IllegalArgumentException("getColumnNames() provides empty names");
                    }
                }
                catch (Throwable error) {
                    if (e == null) e = error;
                    columnNames = null;
                }
            }
            if ((columnNames == null) && (e == null)) {
                e = new IllegalArgumentException("getColumnNames() provides incorrect names");
            }
            if (columnNames == null) break;
            Field[] fields = null;
            try {
                // Only fields declared by the schema class itself are candidates, so fields
                // inherited from a superclass are never bound.
                fields = definitionClass.getDeclaredFields();
                if (fields == null) fields = definitionClass.getFields();
            }
            catch (Throwable error) {
                e = error;
                break;
            }
            if (fields == null || fields.length <= 0) {
                e = new NoSuchFieldException();
                break;
            }
            // One entry per distinct name, in the same order, so an index into columnNames is also
            // an index into columns.
            columns = new ColumnInfo[columnNames.length];
            int index = 0;
            boolean errorReported = false;
            boolean columnMapped = false;
            while (index < columnNames.length && e == null) {
                try {
                    ColumnInfo column = null;
                    // The first pass uses non-null markers; if no field differs from them
                    // afterwards, a second pass with null markers runs. It catches a write of the
                    // very object used as a marker, such as Boolean.FALSE from autoboxing false,
                    // which the first pass cannot tell apart.
                    column = resolveField(def, columnNames[index], fields, MARK_DEFAULT);
                    if (column != null && column.field == null) column = resolveField(def, columnNames[index], fields, MARK_DEFAULT2);
                    if (column != null && column.field != null) {
                        //figure out that not both column fields are matched to same initial value
                        int cmp = 0;
                        while (cmp < index && (columns[cmp] == null || columns[cmp].field == null || columns[cmp].field != column.field)) ++cmp;
                        // The scan looks for an earlier entry bound to the same Field object; two
                        // names on one field would read and write the same value, so the pair of
                        // names is reported.
                        if (cmp < index) throw new IllegalArgumentException(columnNames[cmp] + " and " + columnNames[index] + " share same initial value");
                        columns[index] = column;
                        columnMapped = true;
                    }
                }
                catch (Throwable error) {
                    // Only the first error is kept; because the loop condition checks e, mapping
                    // stops after the first failing name.
                    if (!errorReported) {
                        errorReported = true;
                        if (e == null) e = error;
                    }
                }
                // Names that did not bind get a placeholder holding just the name; createTable,
                // buildContentValues and filterColumns skip it because its field is null.
                if (columns[index] == null) {
                    columns[index] = new ColumnInfo();
                    columns[index].columnName = columnNames[index];
                }
                ++index;
            }
            // At least one bound field is required; this error replaces any earlier one.
            if (!columnMapped) {
                columns = null;
                e = new NoSuchFieldException("no acceptable fields found");
            }
            // A partly mapped array is not kept, so the next call maps again and reports the error.
            if (e != null) columns = null;
            break;
        } while (true);
        return e;
    }

    // Fills the definition's fields with marker values, lets the definition describe the column,
    // and takes the first field whose value changed as the column's field.
    private ColumnInfo resolveField(TableSchema d, String columnName, Field[] fields, int mark) {
        try {
            Boolean bInit = null;
            Integer iInit = null;
            Long lInit = null;
            String sInit = null;
            byte[] arrInit = null;
            Float fInit = null;
            Date dInit = null;
            // MARK_DEFAULT gives each supported type its own marker object; MARK_DEFAULT2 leaves
            // all markers null.
            switch (mark) {
                case MARK_DEFAULT:
                    bInit = Boolean.FALSE;
                    iInit = Integer.MIN_VALUE;
                    lInit = Long.MIN_VALUE;
                    sInit = "DbDefinition";
                    // Markers are later compared with != so only identity counts: a field the
                    // schema sets to null, or to an equal but different object, counts as written.
                    arrInit = ((new String("DbDefinition")).getBytes());
                    fInit = Float.MIN_VALUE;
                    dInit = new Date();
                    break;
                case MARK_DEFAULT2:
                    break;
            }
            Class fieldTypes[] = new Class[fields.length];
            for (int index = 0; index < fields.length; ++index)
            {
                if (fields[index] == null) continue;
                // setAccessible lets private schema fields be written and read; the recorded types
                // let both loops below skip the same null or unsupported fields.
                fields[index].setAccessible(true);
                fieldTypes[index] = fields[index].getType();
            }
            // Each field of a supported type is reset to its marker on every call, so values left
            // by an earlier resolve are overwritten before findColumn runs.
            for (int index = 0; index < fields.length; ++index)
            {
                Class fieldType = fieldTypes[index];
                if (fieldType == null) continue;
                if (fieldType == Boolean.class) {
                    fields[index].set(d, bInit);
                }
                else if (fieldType == Integer.class) {
                    fields[index].set(d, iInit);
                }
                else if (fieldType == Long.class) {
                    fields[index].set(d, lInit);
                }
                else if (fieldType == String.class) {
                    fields[index].set(d, sInit);
                }
                else if (fieldType == Date.class) {
                    fields[index].set(d, dInit);
                }
                else if (fieldType == (new byte[0]).getClass()) {
                    fields[index].set(d, arrInit);
                }
                else if (fieldType == Float.class) {
                    fields[index].set(d, fInit);
                }
            }
            // The ColumnInfo comes from the schema itself; which field it belongs to is inferred
            // only from which field changed during this call.
            ColumnInfo column = d.findColumn(columnName);
            if (column != null) {
                boolean columnResolved = false;
                // The search stops at the first changed field in array order, so if findColumn
                // writes several fields only the first counts. Example: with fields Long id and
                // String title, a findColumn that sets id to 7 leaves title at its marker, so the
                // column binds to id with value 7.
                for (int index = 0; !columnResolved && index < fields.length; ++index)
                {
                    Class fieldType = fieldTypes[index];
                    if (fieldType == null) continue;
                    if (fieldType == Boolean.class) {
                        Boolean value = (Boolean) fields[index].get(d);
                        if (value != bInit) {
                            column.value = value;
                            columnResolved = true;
                        }
                    }
                    else if (fieldType == Integer.class) {
                        Integer value = (Integer) fields[index].get(d);
                        if (value != iInit) {
                            column.value = value;
                            columnResolved = true;
                        }
                    }
                    else if (fieldType == Long.class) {
                        Long value = (Long) fields[index].get(d);
                        if (value != lInit) {
                            column.value = value;
                            columnResolved = true;
                        }
                    }
                    else if (fieldType == String.class) {
                        String value = (String) fields[index].get(d);
                        if (value != sInit) {
                            column.value = value;
                            columnResolved = true;
                        }
                    }
                    else if (fieldType == Date.class) {
                        Date value = (Date) fields[index].get(d);
                        if (value != dInit) {
                            column.value = value;
                            columnResolved = true;
                        }
                    }
                    else if (fieldType == (new byte[0]).getClass()) {
                        byte[] value = (byte[]) fields[index].get(d);
                        if (value != arrInit) {
                            column.value = value;
                            columnResolved = true;
                        }
                    }
                    else if (fieldType == Float.class) {
                        Float value = (Float) fields[index].get(d);
                        if (value != fInit) {
                            column.value = value;
                            columnResolved = true;
                        }
                    }
                    if (columnResolved) {
                        column.columnName = columnName;
                        column.field = fields[index];
                    }
                }
            }
            // A null result means the schema has no such column; a column without a field means no
            // field changed.
            return column;
        }
        catch (Throwable error) {
            // Any reflection error, or one raised by the schema's own findColumn, is rethrown
            // unchecked.
            throw throwUnchecked(error);
        }
    }

    /**
     * Returns the non-empty entries with duplicates removed, keeping first occurrences in order.
     * The backward scan keeps an index only when no earlier entry equals it, and stores indices
     * from the end of include so they end up ascending. Example: {a, b, a, ""} keeps indices 0 and
     * 1 and gives {a, b}.
     */
    private String[] distinct(String[] source) {
        if (source != null) {
            int[] include = new int[source.length];
            int sourceLen = source.length;
            for (int index = source.length - 1; index >= 0; --index) {
                if (TextUtils.isEmpty(source[index])) continue;
                int cmp = index - 1;
                while (cmp >= 0 && !TextUtils.equals(source[cmp], source[index])) --cmp;
                if (cmp < 0) include[--sourceLen] = index;
            }
            // sourceLen reaching zero means every entry was kept, so the input array itself is
            // returned; an empty input array also ends here, while null input or all-empty entries
            // fall through to null.
            if (sourceLen <= 0) return source;
            if (sourceLen < source.length) {
                String[] complied = new String[source.length - sourceLen];
                for (int index=sourceLen; index<source.length; ++index) {
                    complied[index - sourceLen] = source[include[index]];
                }
                return complied;
            }
        }
        return null;
    }

    /**
     * Finds the first position of item using TextUtils.equals, so null matches a null entry; it
     * gives null when item is absent or the list is null.
     */
    private Integer indexOf(String[] list, String item) {
        if (list != null) {
            int index = 0;
            while ((index < list.length) && (!TextUtils.equals(item, list[index]))) ++index;
            if (index < list.length) {
                return index;
            }
        }
        return null;
    }

    /**
     * A linear search that returns the first entry whose columnName equals column, skipping null
     * entries.
     */
    private ColumnInfo findColumn(ColumnInfo[] list, String column) {
        ColumnInfo out = null;
        if (list != null) {
            int index = 0;
            while ((out == null) && (index < list.length)) {
                if (list[index] != null) {
                    if (TextUtils.equals(list[index].columnName, column)) {
                        out = list[index];
                    }
                }
                ++index;
            }
        }
        return out;
    }

    /**
     * Turns each cursor row into a new schema instance by writing cursor values into the bound
     * fields, reversing the conversions of buildContentValues. When rowCount is positive, the list
     * is padded up to rowCount entries if reading stops early.
     */
    private LinkedList readRows(Cursor cursor, int rowCount, KeyManager key, String[] availableColumnNames, String[] columnNames) {
        LinkedList values = new LinkedList();
        if (rowCount > 0) {
            Throwable e = null;
            ColumnInfo[] allColumns = null;
            boolean[] columnStrict = null;
            allColumns = new ColumnInfo[availableColumnNames.length];
            columnStrict = new boolean[allColumns.length];
            for (int index = 0; index < availableColumnNames.length; ++index)
            {
                allColumns[index] = findColumn(columns, availableColumnNames[index]);
                // Columns not listed in columnNames are strict, so a missing cursor column throws;
                // listed ones use getColumnIndex, which gives -1 when the column is missing.
                columnStrict[index] = true;
                if (indexOf(columnNames, availableColumnNames[index]) != null) columnStrict[index] = false;
            }
            if (allColumns != null && allColumns.length > 0) {
                int[] indices = new int[allColumns.length];
                try {
                    if (cursor.moveToFirst())
                    {
                        int index = 0;
                        while (index < allColumns.length)
                        {
                            // Indices are resolved once, on the first row, and reused for all
                            // rows.
                            indices[index] = columnStrict[index] ? cursor.getColumnIndexOrThrow(allColumns[index].columnName) : cursor.getColumnIndex(allColumns[index].columnName);
                            ++index;
                        }
                        do {
                            index = 0;
                            Throwable error = null;
                            boolean encrypted = false;
                            Field field = null;
                            Class fieldType = null;
                            // A fresh instance per row; fields whose cursor value is null keep
                            // whatever the constructor set.
                            TableSchema data = createDefinition();
                            while (index < allColumns.length)
                            {
                                if (!cursor.isNull(indices[index])) {
                                    // Each non-null value is converted by field type: Boolean is
                                    // any non-zero long, and Date is epoch milliseconds, so 0
                                    // gives the epoch start.
                                    encrypted = allColumns[index].unique;
                                    field = allColumns[index].field;
                                    fieldType = field.getType();
                                    if (fieldType == Boolean.class) {
                                        Boolean v = cursor.getLong(indices[index]) != 0;
                                        field.set(data, v);
                                    }
                                    else if (fieldType == Integer.class) {
                                        Integer v = cursor.getInt(indices[index]);
                                        field.set(data, v);
                                    }
                                    else if (fieldType == Long.class) {
                                        Long v = cursor.getLong(indices[index]);
                                        field.set(data, v);
                                    }
                                    else if (fieldType == String.class) {
                                        // Unique strings are stored as encrypted bytes, so they
                                        // are decrypted and turned into a String in the platform
                                        // default charset; an empty blob leaves the field
                                        // untouched.
                                        if (encrypted) {
                                            byte[] v = cursor.getBlob(indices[index]);
                                            if (v != null && v.length > 0) {
                                                if (key != null) {
                                                    try {
                                                        byte[] text = key.decrypt(v);
                                                        field.set(data, new String(text));
                                                    }
                                                    catch (Throwable error2) {
                                                        // Decryption problems do not stop the row: the first
                                                        // one is kept and reported on that row's instance,
                                                        // and the field stays as constructed.
                                                        if (error == null) error = error2;
                                                    }
                                                }
                                                else {
                                                    if (error == null) error = new IllegalArgumentException("EncryptionKey required");
                                                }
                                            }
                                        }
                                        else {
                                            field.set(data, cursor.getString(indices[index]));
                                        }
                                    }
                                    else if (fieldType == Date.class) {
                                        Long lv = cursor.getLong(indices[index]);
                                        Date d = new Date(lv);
                                        field.set(data, d);
                                    }
                                    else if (fieldType == (new byte[0]).getClass()) {
                                        byte[] v = cursor.getBlob(indices[index]);
                                        if (encrypted && v != null && v.length > 0) {
                                            if (key != null) {
                                                try {
                                                    byte[] decrypt = key.decrypt(v);
                                                    field.set(data, decrypt);
                                                }
                                                catch (Throwable error2) {
                                                    if (error == null) error = error2;
                                                }
                                            }
                                            else {
                                                if (error == null) error = new IllegalArgumentException("EncryptionKey required");
                                            }
                                        }
                                        else {
                                            field.set(data, v);
                                        }
                                    }
                                    else if (fieldType == Float.class) {
                                        Float f = cursor.getFloat(indices[index]);
                                        field.set(data, f);
                                    }
                                }
                                ++index;
                            }
                            // reportError marks the instance as incomplete, and the row is still
                            // added.
                            if (error != null) data.reportError(error);
                            values.add(data);
                        }
                        while (cursor.moveToNext());
                    }
                }
                catch (Throwable error2) {
                    // Any other failure, such as a missing strict column or a failed instance
                    // creation, ends reading for all remaining rows.
                    if (e == null) e = error2;
                }
            }
            // Rows that could not be read are still returned, carrying the read error.
            boolean retry = true;
            // Example: with rowCount 5 and reading stopped after 2 rows, 3 instances carrying the
            // error are added; if moveToFirst fails, e stays null and the padding rows report
            // null; if an instance cannot be created, padding stops.
            while ((retry) && (values.size() < rowCount)) {
                try {
                    TableSchema data = createDefinition();
                    data.reportError(e);
                    values.add(data);
                }
                catch (Throwable error2) {
                    retry = false;
                }
            }
        }
        return values;
    }

    /**
     * Builds a query builder on the table with the DISTINCT choice; on SDK 14 and later it also
     * tries to turn on strict mode through reflection, and if setStrict cannot be found or called
     * the builder is returned without it.
     */
    private SQLiteQueryBuilder createQueryBuilder(String tableName, boolean distinct) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        if (tableName != null) builder.setTables(tableName);
        builder.setDistinct(distinct);
        Object m = null;
        if (Build.VERSION.SDK_INT >= 14) {
            ReflectionHelper helper = new ReflectionHelper(null, null);
            m = helper.getExecutable("android.database.sqlite.SQLiteQueryBuilder", "setStrict", new Class[]{Boolean.TYPE});
        }
        if (m != null) {
            try {
                ReflectionHelper.invokeExecutable(m, builder, Boolean.valueOf(true));
            }
            catch (Throwable error) {
            }
        }
        return builder;
    }

    private boolean isLoggingEnabled() {
        return false;
    }

    // Rethrows any throwable without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException throwUnchecked(Throwable thrown) throws T {
        // The cast to the type parameter is unchecked and erased, so checked exceptions also pass
        // through; the method never returns, and its RuntimeException return type only lets
        // callers write throw throwUnchecked(e) so the compiler sees that path end.
        throw (T) thrown;
    }

    /**
     * Marker modes for resolveField: non-null markers first, all-null markers as the fallback.
     */
    private final static int MARK_DEFAULT = 0;
    private final static int MARK_DEFAULT2 = 1;

    private Class definitionClass;
    private String logTag;
    /**
     * Guards columns and tableName, and serializes create, drop, value building and queries on
     * this instance.
     */
    private Object lock;
    /**
     * The column mapping in the schema's column-name order; null until initColumns succeeds and
     * set back to null on any mapping failure. Entries without a field are placeholders.
     */
    private ColumnInfo[] columns;
    /**
     * The name read from the schema during initColumns; createTable uses it.
     */
    private String tableName;
    /**
     * The cached executable for definitionClass, filled on the first createDefinition call.
     */
    private Object definitionInstance;
}
