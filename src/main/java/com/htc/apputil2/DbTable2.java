/*
 * Maps a Java class that implements Schema onto one SQLite table using reflection. On the first
 * createTable, buildContentValues or query call, initColumns works out which field backs each name
 * from getColumnNames. It does this by writing probe values into a fresh instance and seeing which
 * field findColumn leaves changed, then caches the bindings in columns. Those bindings drive the
 * CREATE TABLE text, the ContentValues built from an entity for writes, and the rebuilding of
 * entity instances from cursor rows. The unique flag selects KeyStoreCrypto encryption for String
 * and byte[] columns. Failures are returned as a Throwable, rethrown unchecked, or attached to
 * entities through reportError.
 */
package com.htc.apputil2;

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
 * One instance serves one entity class. Work that touches columns, createSql or the database runs
 * inside synchronized(lock), so such work on the same instance is serialized. Bindings are
 * resolved only while columns is null, so they stay cached for the life of the instance.
 */
public class DbTable2
{
    /**
     * Set from getTableName by initColumns; createTable refuses to run when it is still null or
     * empty after initColumns.
     */
    private String tableName;
    private String logTag;
    /**
     * Monitor for the lazy initialisation of columns and createSql and for the database calls that
     * use them.
     */
    private Object lock;
    private Class entityClass;
    /**
     * Bindings index-aligned with the de-duplicated column names; entry 0 is the one
     * buildCreateSql marks PRIMARY KEY. Null until initColumns succeeds; entries whose field is
     * null are placeholders.
     */
    private ColumnBinding[] columns;
    /**
     * CREATE TABLE text built on the first createTable that gets past its checks and reused
     * afterwards, even if that first execution failed.
     */
    private String createSql;


    /**
     * The class must be instantiable through its no-argument constructor and implement Schema;
     * failing either check is an IllegalArgumentException. No columns are resolved here; that
     * waits for the first table or query call.
     */
    DbTable2(Class e, String tag) {
        try {
            // Instantiated once purely as a check; the instance is discarded and any failure, such
            // as a non-public class or a constructor that throws, becomes
            // IllegalArgumentException.
            e.newInstance();
        }
        catch(Throwable t) { throw new IllegalArgumentException("Class not acceptable, try to make it public static"); }
        this.entityClass = e;
        this.logTag = tag;
        if(this.entityClass==null || !(Schema.class.isAssignableFrom(this.entityClass)))
            throw new IllegalArgumentException("Class need to implement DbDefinition interface");
        this.lock = new Object();
    }


    // return table-name
    String resolveTableName() {
        // Resolves the name from a fresh instance on every call rather than from the cached
        // tableName, so it works before initColumns has run; null when ReflectionUtil.instantiate
        // gives no instance.
        Schema ed = (Schema)ReflectionUtil.instantiate(this.entityClass);
        return ed==null ? null : ed.getTableName();
    }


    private String quoteIdentifier(String name) {
        return name;
    }


    // return null if success
    Throwable dropTable(SQLiteDatabase db) {
        // Returns null on success, otherwise the failure. A failure resolving the name, a null db
        // or an empty name all collapse into a bare IllegalArgumentException without the original
        // cause. The cached columns and createSql are left untouched, so a later createTable
        // reuses them.
        Throwable error = null;
        String sql = null;

        try {
            sql = resolveTableName();
        } catch(Throwable t) {
            if(error==null) error = t;
        }

        if(error!=null || db==null || TextUtils.isEmpty(sql)) {
            error = new IllegalArgumentException();
        }
        else {
            StringBuilder query = new StringBuilder();
            // Example: a table named notes gives "DROP TABLE IF EXISTS notes;"; IF EXISTS makes
            // dropping a missing table succeed.
            query.append("DROP TABLE IF EXISTS ").append(sql).append(';');

            synchronized(this.lock) {
                try {
                    db.execSQL(query.toString());
                } catch(Throwable t) {
                    if(error==null) error = t;
                }
            }

            if(isDebug() && !TextUtils.isEmpty(this.logTag))
                Log.i(this.logTag, query.toString(), error);
        }

        return error;
    }


    /**
     * Each binding with a field, a name and a supported type adds "name TYPE", then NOT NULL when
     * notNull is set, DEFAULT when the value captured during matching is a non-null Boolean,
     * Integer, Long or Float, and PRIMARY KEY at index 0. Example: a notNull Long id with no
     * captured value and a Boolean flag captured as true give "CREATE TABLE IF NOT EXISTS t (id
     * INTEGER NOT NULL PRIMARY KEY, flag INTEGER DEFAULT 1);".
     */
    private String buildCreateSql() {
        StringBuilder query = new StringBuilder();

        query.append("CREATE TABLE IF NOT EXISTS ");
        query.append(quoteIdentifier(this.tableName));
        // Counts columns written so far; the first one opens the parenthesis, later ones are
        // preceded by a comma.
        int cursor = 0;

        for(int i=0; columns!=null && i<columns.length; i++) {
            Field f = columns[i].field;
            if(f==null || TextUtils.isEmpty(columns[i].columnName)) continue;
            // The unique flag chooses the storage class here: a unique String column is stored as
            // BLOB because buildContentValues writes such values through kCrypto.encrypt.
            boolean enc = columns[i].unique;
            boolean nn = columns[i].notNull;
            String ds = null;
            String col = null;
            Class<?> type = f.getType();
            if(type==null); // do nothing
            else if(type==Boolean.class) {
                col = "INTEGER"; // BOOLEAN
                Boolean b = (Boolean)columns[i].value;
                // Booleans are stored as integers, so the default is written as 1 or 0.
                if(b!=null) ds = b==true ? "1" : "0";
            }
            else if(type==Integer.class) {
                col = "INTEGER";
                Integer ix = (Integer)columns[i].value;
                if(ix!=null) ds = ix.toString();
            }
            else if(type==Long.class) {
                col = "INTEGER";
                Long lx = (Long)columns[i].value;
                if(lx!=null) ds = lx.toString();
            }
            else if(type==String.class)
                col = enc==true ? "BLOB" : "TEXT";
            else if(type==Date.class)
                col = "INTEGER";
            else if(type==byte[].class)
                col = "BLOB";
            else if(type==Float.class) {
                col = "REAL";
                Float fx= (Float)columns[i].value;
                if(fx!=null) ds = fx.toString();
            }

            // Fields of any other type get no column at all.
            if(col!=null) { // support data-type
                query.append(cursor==0 ? " (" : ", ");
                cursor += 1;

                query.append(quoteIdentifier(columns[i].columnName)).append(' ').append(col);
                if(nn==true) query.append(" NOT NULL");
                if(ds!=null) query.append(" DEFAULT ").append(ds);
                // Tests the binding index, not the count of emitted columns, so when binding 0 is
                // skipped no column becomes the primary key.
                if(i==0) query.append(" PRIMARY KEY");
            }
        }

        if(cursor>0) query.append(')');
        query.append(';');
        return query.toString();
    }


    // return null if success
    Throwable createTable(SQLiteDatabase db) {
        // Returns null on success, otherwise the first failure. Resolves the bindings first if
        // needed. When that leaves no bindings or no table name, or db is null, the result is an
        // IllegalArgumentException unless initColumns reported a more specific error.
        Throwable error = null;

        synchronized(this.lock) {
            if(this.columns==null) error = initColumns(); // init column here to lazy-load arrayColumnBinding
            if(error!=null || this.columns==null || db==null || TextUtils.isEmpty(this.tableName)) {
                if(error==null)
                    error = new IllegalArgumentException();
            }
            else {
                // Built once and cached, so later calls re-run the same statement; IF NOT EXISTS
                // makes a repeat a no-op on an existing table.
                if(createSql==null) createSql = buildCreateSql();
                try {
                    db.execSQL(createSql);
                } catch(Throwable t) {
                    if(error==null) error = t;
                }

                if(isDebug() && !TextUtils.isEmpty(this.logTag))
                    Log.i(this.logTag, createSql, error);
            }
        }
        return error;
    }


    // specify columns in case need to insert(default-null) specified columns too
    ContentValues buildContentValues(KeyStoreCrypto kCrypto, Schema row, String[] columns) {
        // Turns one entity into ContentValues keyed by column name. With columns null every
        // binding is used in order; otherwise only the named ones, in the given order, and unknown
        // names are skipped. A null row or an empty columns array gives null without error.
        // Per-column failures are remembered while the rest are still processed, and the first one
        // is thrown unchecked at the end even when values were built.
        Throwable error = null;
        ColumnBinding[] myColumns = null;
        ContentValues rst = null;

        if(row!=null&&(columns==null||columns.length>0)) {
            synchronized(this.lock) {
                if(this.columns==null) error = initColumns(); // lazy initialize
                if(this.columns!=null && error==null) {
                    if(columns==null) myColumns = this.columns;
                    else {
                        // Index-aligned with the requested names; a name with no binding leaves
                        // null here and is skipped below.
                        myColumns = new ColumnBinding[columns.length];
                        for(int c=0; c<columns.length; c++)
                            myColumns[c] = findColumn(this.columns, columns[c]);
                    }

                    int idxPut = 0;
                    rst = new ContentValues();

                    for(int i=0; i<myColumns.length; i++) {
                        if(myColumns[i]==null || myColumns[i].field==null)
                            continue;

                        Field f = myColumns[i].field;
                        Class type = f.getType();
                        boolean enc = myColumns[i].unique; // encrypted column
                        if(type==null) continue;

                        String cn = quoteIdentifier(myColumns[i].columnName);
                        try {
                            if(type==Boolean.class) {
                                Boolean b = (Boolean)f.get(row);
                                // Null Boolean, numeric and Date values are omitted so the column
                                // falls back to its DEFAULT, except at position 0, where null is
                                // put explicitly; with columns null that position is the
                                // primary-key column.
                                if(b!=null||i==0) {
                                    // Example: true is stored as 1L and false as 0L, matching the
                                    // INTEGER column and the nonzero test used when reading back.
                                    rst.put(cn, b==null ? (Long)null : Long.valueOf(b==true ? 1L : 0L));
                                    idxPut += 1;
                                }
                            }
                            else if(type==Integer.class) {
                                Integer ix = (Integer)f.get(row);
                                if(ix!=null||i==0) {
                                    rst.put(cn, ix);
                                    idxPut += 1;
                                }
                            }
                            else if(type==Long.class) {
                                Long lx = (Long)f.get(row);
                                if(lx!=null||i==0) {
                                    rst.put(cn, lx);
                                    idxPut += 1;
                                }
                            }
                            else if(type==Float.class) {
                                Float fx = (Float)f.get(row);
                                if(fx!=null||i==0) {
                                    rst.put(cn, fx);
                                    idxPut += 1;
                                }
                            }
                            else if(type==String.class) {
                                String s = (String)f.get(row);
                                // Only non-null strings are encrypted, from their bytes in the
                                // platform default charset. A null string, or any string in a
                                // plain column, is put as is, so null Strings are written rather
                                // than omitted.
                                if(enc&&s!=null) {
                                    if(kCrypto==null) throw new IllegalArgumentException("EncryptionKey required");
                                    rst.put(cn, kCrypto.encrypt(s.getBytes()));
                                    idxPut += 1;
                                }
                                else {
                                    rst.put(cn, s);
                                    idxPut += 1;
                                }
                            }
                            else if(type==byte[].class) {
                                byte[] ab = (byte[])f.get(row);
                                // A null or empty array is never encrypted and is stored as is.
                                if(enc&&ab!=null&&ab.length>0) {
                                    if(kCrypto==null) throw new IllegalArgumentException("EncryptionKey required");
                                    rst.put(cn, kCrypto.encrypt(ab));
                                    idxPut += 1;
                                }
                                else {
                                    rst.put(cn, ab); // null allowed
                                    idxPut += 1;
                                }
                            }
                            else if(type==Date.class) {
                                Date dt = (Date)f.get(row);
                                if(dt!=null||i==0) {
                                    // Dates are written as epoch milliseconds, which readEntries
                                    // turns back into a Date.
                                    rst.put(cn, dt==null ? (Long)null : Long.valueOf(dt.getTime()));
                                    idxPut += 1;
                                }
                            }
                        } catch(Throwable t) {
                            // The failing column is left out of the result; the loop moves on so
                            // one bad field does not hide the others.
                            if(error==null) error = t;
                            continue;
                        }
                    }

                    // Nothing written, for example because every requested name was unknown, is
                    // reported as NoSuchFieldException unless an earlier column failure is already
                    // recorded.
                    if(idxPut==0) {
                        rst = null;
                        if(error==null) error = new NoSuchFieldException();
                    }
                }
            }
        }

        // check errors
        if(error!=null) throw rethrow(error);

        // return results
        return rst;
    }


    /**
     * Produces the select list: names of bindings that have a field and a non-empty name and do
     * not appear in excludes, in binding order. distinctColumns then drops the gaps and
     * duplicates, giving null when nothing remains, which callers treat as no query. Requires
     * columns to be initialised.
     */
    private String[] excludeColumns(String[] includes, String[] excludes) {
        String[] rst = new String[this.columns.length];
        for(int i=0; i<this.columns.length; i++) {
            if(this.columns[i]!=null && this.columns[i].field!=null && !TextUtils.isEmpty(this.columns[i].columnName) && indexOfColumn(excludes, this.columns[i].columnName)==null)
                rst[i] = this.columns[i].columnName;
        }
        rst = distinctColumns(rst);

        // return result columns
        return rst;
    }


    /**
     * Queries through the given ProviderSession and turns the rows into new entity instances.
     * Returns null, not an empty list, when bindings cannot be resolved or every column is
     * excluded. A failure from initColumns or the query is thrown unchecked after the lock is
     * released. Any cursor that was returned is closed.
     */
    LinkedList queryCursor(ProviderSession ps, String tableName, KeyStoreCrypto kCrypto, String[] filterColumns, String[] excludeColumns, String where, String[] args, String orderBy) {
        String[] selCls; // select columns
        Cursor cursor;
        LinkedList entries;
        Throwable error = null;

        // do query
        synchronized(this.lock) {
            if(this.columns==null) error = initColumns(); // init column here to lazy-load arrayColumnBinding
            if(this.columns==null||error!=null) selCls = null;
            else selCls = excludeColumns(filterColumns, excludeColumns);

            if(selCls!=null&&selCls.length>0) {
                // do query
                int count = 0;
                cursor = null;
                try {
                    cursor = ps.query3(tableName, selCls, where, args, orderBy);
                    // The row count from getCount bounds readEntries, which pads with
                    // error-carrying entities if fewer rows are read.
                    if(cursor!=null) count = cursor.getCount();
                } catch(Throwable t) {
                    if(error==null) error = t;
                }

                // parse result
                if(cursor!=null) {
                    // get-column
                    if(error==null) entries = readEntries(cursor, count, kCrypto, selCls, filterColumns);
                    else entries = null;

                    // clean-stuff
                    try {
                        cursor.close();
                    } catch(Throwable ignore) { }
                }
                else entries = null;
            }
            else entries = null;
        }

        // check for errors
        if(error!=null) throw rethrow(error);

        // return result
        return entries;
    }


    /**
     * Same flow as queryCursor, but queries the SQLiteDatabase directly through a
     * SQLiteQueryBuilder over the entity's own table, with optional DISTINCT and a LIMIT string; a
     * null ds also yields null.
     */
    LinkedList queryDatabase(SQLiteDatabase ds, boolean distinct, KeyStoreCrypto kCrypto, String[] filterColumns, String[] excludeColumns,
        String where, String[] args, String orderBy, String limit) {
        // do query
        SQLiteQueryBuilder qb;
        Cursor cursor;
        String[] selCls; // select columns
        LinkedList entries;
        Throwable error = null;

        // do query
        synchronized(this.lock) {
            if(this.columns==null) error = initColumns(); // init column here to lazy-load arrayColumnBinding
            if(ds==null||this.columns==null||error!=null) selCls = null;
            else selCls = excludeColumns(filterColumns, excludeColumns);

            if(selCls!=null&&selCls.length>0) {
                // do query
                qb = buildQueryBuilder(resolveTableName(), distinct);
                cursor = null;
                if(qb!=null) {
                    try {
                        cursor = qb.query(ds, selCls, where, args, null/*groupBy*/, null/*having*/, orderBy, limit);
                    } catch(Throwable t) {
                        if(error==null) error = t;
                    }
                }
                else cursor = null;

                // parse result
                if(cursor!=null) {
                    int count = 0;
                    try {
                        // A failed getCount leaves count at 0, which makes readEntries return an
                        // empty list without reading any rows.
                        count = cursor.getCount();
                    } catch(Throwable ignore) { }

                    // get-column
                    if(error==null) entries = readEntries(cursor, count, kCrypto, selCls, filterColumns);
                    else entries = null;

                    // clean-stuff
                    try {
                        cursor.close();
                    } catch(Throwable ignore) { }
                }
                else entries = null;
            }
            else entries = null;
        }

        // check for errors
        if(error!=null) throw rethrow(error);

        // return result
        return entries;
    }


    /**
     * Fills tableName and columns from a fresh entity instance and returns null on success or the
     * error to report. Names from getColumnNames are de-duplicated, then matched separately
     * against the declared fields and the public fields, including inherited ones, and the two
     * results are merged index by index. When no instance can be created it logs and returns null
     * with columns left null, which callers turn into their own failure or a null result.
     */
    private Throwable initColumns() {
        Schema ed;
        String[] columnNames;
        Field[] fs;
        ColumnBinding[] decField = null;
        ColumnBinding[] pubField = null;
        Throwable rstNames = null;
        Throwable decColumn = null;
        Throwable publicColumn = null;
        Throwable rst = null;

        try {
            // instantiate entity to access property reading
            ed = (Schema)ReflectionUtil.instantiate(this.entityClass);
            if(ed==null) {
                Log.e(this.logTag, "no default constructor: " + this.entityClass);
                return null;
            }
            this.tableName = ed.getTableName();

            // resolve declared column-names
            columnNames = null;
            try {
                columnNames = ed.getColumnNames();
            } catch(Throwable t) {
                rstNames = t;
            }

            // check column-names
            if(columnNames!=null) {
                // Example: {"id", "name", "id", ""} becomes {"id", "name"}; a list with no
                // non-empty name becomes null and is rejected below.
                columnNames = distinctColumns(columnNames);
                if(columnNames==null)
                    rstNames = new IllegalArgumentException("getColumnNames() provides empty names");
            }
            if(columnNames==null&&rstNames==null)
                rstNames = new IllegalArgumentException("getColumnNames() provides incorrect names");
            // Stops here when getColumnNames threw, returned null, or returned only empty names.
            if(columnNames==null) return rstNames;


            // find corresponding fields
            fs = this.entityClass.getDeclaredFields();
            try {
                decField = matchColumns(ed, columnNames, fs);
            } catch(Throwable t) {
                decColumn = t;
            }

            fs = this.entityClass.getFields();
            try {
                pubField = matchColumns(ed, columnNames, fs);
            } catch(Throwable t) {
                publicColumn = t;
            }

            // set resolved columns
            this.columns = new ColumnBinding[columnNames.length];
            int idxSet = 0;
            for(int i=0; i<columnNames.length; i++) {
                // Prefers the public-field binding when it found a field, or when there is no
                // declared binding to fall back on; otherwise it takes the declared-field binding.
                // Since matchColumns fills every index with at least a placeholder, idxSet stays 0
                // only when both passes threw.
                if(pubField!=null && i<pubField.length && pubField[i]!=null && (pubField[i].field!=null || decField==null || i>=decField.length || decField[i]==null)) {
                    this.columns[i] = pubField[i];
                    idxSet++;
                }
                else if(decField!=null && i<decField.length && decField[i]!=null) {
                    this.columns[i] = decField[i];
                    idxSet++;
                }
            }

            // Neither pass produced bindings: the declared-field error is reported ahead of the
            // public-field error.
            if(idxSet<=0) {
                if(decColumn!=null) rst = decColumn;
                else if(publicColumn!=null) rst = publicColumn;
                else {
                    this.columns = null;
                    rst = new IllegalArgumentException("no column existed");
                }
            }
        } catch(Throwable t) {
            // Any other reflection or entity failure is returned as it is.
            if(rst==null) rst = t;
        }

        if(rst==null) rst = rstNames;
        return rst;
    }


    /**
     * Binds each name to one of fs and returns an array index-aligned with columnNames. Each name
     * is tried with sentinel probes first and, if findColumn answered without a field, with null
     * probes. A field already claimed by an earlier name is rejected, so each field backs at most
     * one column. Throws NoSuchFieldException when fs is empty or no name could be bound;
     * otherwise it returns the partial result after logging the first error.
     */
    private ColumnBinding[] matchColumns(Schema ed, String[] columnNames, Field[] fs) {
        ColumnBinding[] rst;
        ColumnBinding cb;
        boolean bSuc;
        Throwable error = null;

        if(fs==null||fs.length<=0) throw rethrow(new NoSuchFieldException());
        rst = new ColumnBinding[columnNames.length];
        bSuc = false; // set-true when resolved at least 1 columns

        // keep matching the remaining columns after an error
        for(int i=0; i<columnNames.length; i++) {
            try {
                cb = matchColumn(ed, columnNames[i], fs, 0); // match & bind column, mode=0: match by sentinel values
                if(cb!=null&&cb.field==null) cb = matchColumn(ed, columnNames[i], fs, 1); // match not null fields
                if(cb!=null&&cb.field!=null) {
                    // avoid duplicated values
                    int fID = 0;
                    for(fID=0; fID<i; fID++)
                        if(rst[fID]!=null&&rst[fID].field!=null&&rst[fID].field==cb.field)
                            break;
                    // Example: if findColumn for "a" and for "b" both change field x, "a" is bound
                    // to x and "b" fails with "a and b share same initial value", keeping only a
                    // placeholder.
                    if(fID<i) { // duplicated fields
                        throw new IllegalArgumentException(columnNames[fID] + " and " + columnNames[i] + " share same initial value");
                    }
                    rst[i] = cb;
                    bSuc = true;
                }
            } catch(Throwable t) {
                if(error==null) error = t;
            }
            // An unmatched name keeps a placeholder with a name and no field, so index i still
            // lines up with columnNames. Bindings without a field are skipped when creating,
            // writing and reading. A name that fails with an error also keeps a placeholder.
            if(rst[i]==null) {
                rst[i] = new ColumnBinding();
                rst[i].columnName = columnNames[i];
            }
        }

        // Once at least one column is bound, an earlier error is logged and the partial result is
        // returned.
        if(bSuc!=true) throw rethrow(new NoSuchFieldException("no acceptable fields found"));
        if(error!=null) Log.w(this.logTag, "column matching failed", error);
        return rst;
    }


    /**
     * Every field of a supported type is first overwritten with a probe: a fixed non-null object
     * per type in mode 0, null in other modes. ed.findColumn(columnName) is then called, and the
     * first field whose value is no longer that very probe object, compared by reference rather
     * than equals, is bound. Its current value is kept as the binding's value for the DEFAULT
     * clause. Returns what findColumn returned, with field still null when no field changed, or
     * null when findColumn returned null.
     */
    private ColumnBinding matchColumn(Schema ed, String columnName, Field[] fs, int mode) throws IllegalAccessException {
        ColumnBinding rst = null;
        Boolean bx = null;
        Long lx = null;
        Integer ix = null;
        String sx = null;
        Float fx = null;
        Date dx = null;
        byte[] byteArr = null;
        Class[] aType; // alias-type

        switch(mode) {
        case 0:
            // mode0: use sentinel values for matching decision
            bx = Boolean.FALSE;
            ix = Integer.MIN_VALUE;
            lx = Long.MIN_VALUE;
            sx = "DbDefinition";
            byteArr = "DbDefinition".getBytes();
            fx = Float.MIN_VALUE;
            dx = new Date();
            break;
        default:
            // mode1-N: use null for matching decision
            break;
        }

        // cache alias-type, and set accessible
        aType = new Class[fs.length];
        for(int i=0; i<fs.length; i++) {
            if(fs[i]==null) continue;
            // setAccessible lets private declared fields be read and written; null entries in fs
            // are skipped in both loops below.
            fs[i].setAccessible(true);
            aType[i] = fs[i].getType();
        }

        // write initial values
        for(int i=0; i<fs.length; i++) {
            Class fType = aType[i];
            if(fType == null) continue;
            else if(fType == Boolean.class)
                fs[i].set(ed, bx);
            else if(fType == Integer.class)
                fs[i].set(ed, ix);
            else if(fType == Long.class)
                fs[i].set(ed, lx);
            else if(fType == String.class)
                fs[i].set(ed, sx);
            else if(fType == Date.class)
                fs[i].set(ed, dx);
            else if(fType == byte[].class)
                fs[i].set(ed, byteArr);
            else if(fType == Float.class)
                fs[i].set(ed, fx);
        }

        // get column by-name
        rst = ed.findColumn(columnName);
        if(rst!=null) {
            boolean bSuc = false;

            // Stops at the first changed field in fs order, so when findColumn changes several
            // fields only the earliest is bound.
            for(int i=0; bSuc==false && i<fs.length; i++) {
                Class fType = aType[i];
                if(fType == null) continue;
                else if(fType == Boolean.class) {
                    if(((Boolean)fs[i].get(ed))!=bx) {
                        rst.value = (Boolean)fs[i].get(ed); // keep value
                        bSuc = true;
                    }
                }
                else if(fType == Integer.class) {
                    if(((Integer)fs[i].get(ed))!=ix) {
                        rst.value = (Integer)fs[i].get(ed); // keep value
                        bSuc = true;
                    }
                }
                else if(fType == Long.class) {
                    if(((Long)fs[i].get(ed))!=lx) {
                        rst.value = (Long)fs[i].get(ed); // keep value
                        bSuc = true;
                    }
                }
                else if(fType == String.class) {
                    if(((String)fs[i].get(ed))!=sx) {
                        rst.value = (String)fs[i].get(ed); // keep value
                        bSuc = true;
                    }
                }
                else if(fType == Date.class) {
                    if(((Date)fs[i].get(ed))!=dx) {
                        rst.value = (Date)fs[i].get(ed); // keep value
                        bSuc = true;
                    }
                }
                else if(fType == byte[].class) {
                    if(((byte[])fs[i].get(ed))!=byteArr) {
                        rst.value = (byte[])fs[i].get(ed); // keep value
                        bSuc = true;
                    }
                }
                else if(fType == Float.class) {
                    if(((Float)fs[i].get(ed))!=fx) {
                        rst.value = (Float)fs[i].get(ed); // keep value
                        bSuc = true;
                    }
                }

                if(bSuc) {
                    rst.columnName = columnName;
                    rst.field = fs[i];
                }
            }
        }

        return rst;
    }


    /**
     * Removes empty names and later duplicates, keeping the first occurrence of each name in its
     * original order. Walking backwards, each name with no equal name before it is recorded from
     * the end of srcPos, and shift ends as the count of dropped entries. Returns the same array
     * when nothing is dropped and null when everything is. Example: {"id", "name", "id", ""}
     * leaves srcPos ending in 0, 1 with shift 2, giving {"id", "name"}.
     */
    private String[] distinctColumns(String[] includes) {
        String[] rst;

        if(includes!=null) {
            int shift;
            int[] srcPos = new int[includes.length];
            shift = includes.length;
            for(int i=includes.length-1; i>=0; i--) {
                if(TextUtils.isEmpty(includes[i])) continue;
                int fSrc = 0;
                for(fSrc=i-1; fSrc>=0; fSrc--)
                    if(TextUtils.equals(includes[fSrc], includes[i]))
                        break;
                if(fSrc<0) { // distinct name
                    shift -= 1;
                    srcPos[shift] = i;
                }
            }

            if(shift<=0) rst = includes;
            else if(shift>=includes.length) rst = null;
            else {
                rst = new String[includes.length - shift];
                for(int i=shift; i<includes.length; i++)
                    rst[i-shift] = includes[srcPos[i]];
            }
        }
        else rst = null;

        return rst;
    }


    // return null if not-include
    private Integer indexOfColumn(String[] columns, String included) {
        // Returns the position of the first entry equal to included, or null when it is absent or
        // columns is null; TextUtils.equals is null-safe, so a null name matches a null entry.
        int idx;
        Integer rst;

        if(columns!=null) {
            for(idx=0; idx<columns.length; idx++) {
                if(TextUtils.equals(included, columns[idx]))
                    break;
            }

            if(idx<columns.length) rst = Integer.valueOf(idx);
            else rst = null;
        }
        else rst = null;

        return rst;
    }


    /**
     * Linear search for the first binding whose columnName equals target; null when none matches
     * or includes is null. Placeholders without a field can match too, and callers skip them by
     * their null field.
     */
    private ColumnBinding findColumn(ColumnBinding[] includes, String target) {
        ColumnBinding rst;

        rst = null;
        if(includes!=null) {
            for(int i=0; rst==null && i<includes.length; i++) {
                if(includes[i]!=null && TextUtils.equals(includes[i].columnName, target)) {
                    rst = includes[i];
                    break;
                }
            }
        }

        return rst;
    }


    /**
     * Builds one entity per cursor row for the selected columns. Names that also appear in
     * filterColumns are looked up with getColumnIndex, the rest with getColumnIndexOrThrow. NULL
     * cells leave the field as the entity's constructor set it. Decryption problems go to that
     * row's reportError and the row is kept; any other failure stops reading, and the list is
     * padded with fresh instances carrying the unwrapped error until it holds entryCount entries.
     * Example: entryCount 5 and a failure on the third row give two read entities plus three
     * padded ones.
     */
    private LinkedList readEntries(Cursor cursor, int entryCount, KeyStoreCrypto kCrypto, String[] columns, String[] filterColumns) {
        int count;
        int idx[];
        boolean isColumnOrThrow[];
        ColumnBinding cbs[];
        Throwable rstSetter;
        LinkedList entries;
        boolean addCycle;

        // protection, in case malformed parameter
        if((count=entryCount)<=0)
            return new LinkedList();

        // resolve column-index
        addCycle = true;
        entries = new LinkedList();
        cbs = new ColumnBinding[columns.length];
        isColumnOrThrow = new boolean[cbs.length];
        for(int i=0; i<columns.length; i++) {
            // Looked up by name in the cached bindings, so cbs[i] lines up with columns[i].
            cbs[i] = findColumn(this.columns, columns[i]);
            isColumnOrThrow[i] = true;
            if(indexOfColumn(filterColumns, columns[i]) != null)
                isColumnOrThrow[i] = false;
        }

        // read column-values
        rstSetter = null;
        if(cbs!=null && cbs.length>0) {
            idx = new int[cbs.length];

            try {
                if(cursor.moveToFirst()) {
                    // get column-index
                    for(int i=0; i<cbs.length; i++) {
                        String cn = cbs[i].columnName;
                        // Resolved once on the first row, since column positions are the same for
                        // every row.
                        idx[i] = isColumnOrThrow[i] ? cursor.getColumnIndexOrThrow(cn) : cursor.getColumnIndex(cn);
                    }

                    do {
                        Throwable error = null;
                        boolean enc;
                        // A new instance per row, so values from one row never carry into the
                        // next.
                        Schema ed = (Schema)ReflectionUtil.instantiate(this.entityClass);

                        // read raw-value
                        for(int i=0; i<cbs.length; i++) {
                            if(cursor.isNull(idx[i])) continue; // ignore NULL value
                            enc = cbs[i].unique; // encrypted column
                            Field f = cbs[i].field;
                            Class type = f.getType();
                            // Any nonzero integer reads back as true.
                            if(type==Boolean.class) f.set(ed, Boolean.valueOf(cursor.getLong(idx[i])!=0));
                            else if(type==Integer.class) f.set(ed, Integer.valueOf(cursor.getInt(idx[i])));
                            else if(type==Long.class) f.set(ed, Long.valueOf(cursor.getLong(idx[i])));
                            else if(type==String.class) {
                                if(enc) {
                                    byte[] bs = cursor.getBlob(idx[i]);
                                    // A null or empty blob in an encrypted column leaves the field
                                    // unset.
                                    if(bs!=null&&bs.length>0) {
                                        if(kCrypto!=null) {
                                            try {
                                                // Decrypted bytes become a String through the
                                                // platform default charset, the same one used before
                                                // encrypting in buildContentValues.
                                                f.set(ed, new String(kCrypto.decrypt(bs)));
                                            } catch(Throwable t) {
                                                if(error==null) error = t;
                                            }
                                        }
                                        else {
                                            if(error==null) error = new IllegalArgumentException("EncryptionKey required");
                                        }
                                    }
                                }
                                else f.set(ed, cursor.getString(idx[i]));
                            }
                            else if(type==Date.class) {
                                long sz = cursor.getLong(idx[i]);
                                f.set(ed, new Date(sz));
                            }
                            else if(type==byte[].class) {
                                byte[] bs = cursor.getBlob(idx[i]);
                                if(enc&&bs!=null&&bs.length>0) {
                                    if(kCrypto!=null) {
                                        try {
                                            f.set(ed, kCrypto.decrypt(bs));
                                        } catch(Throwable t) {
                                            if(error==null) error = t;
                                        }
                                    }
                                    else {
                                        if(error==null) error = new IllegalArgumentException("EncryptionKey required");
                                    }
                                }
                                else f.set(ed, bs);
                            }
                            else if(type==Float.class) {
                                // Auto-boxed to Float by the reflective set.
                                f.set(ed, cursor.getFloat(idx[i]));
                            }
                        }

                        // impose error
                        if(error!=null)
                            ed.reportError(error);

                        // add entry
                        entries.add(ed);
                    } while(cursor.moveToNext());
                }
            } catch(Throwable t) {
                // The rows already read stay in entries; the first unexpected failure is kept,
                // unwrapped, for the padded entries below.
                if(rstSetter==null) rstSetter = ReflectionUtil.unwrapThrowable(t);
            }

            if(rstSetter!=null && isDebug())
                Log.e(this.logTag, "exception when parsing cursor values", rstSetter);
        }
        else {
            if(isDebug())
                Log.i(this.logTag, "no entry to read");
        }

        // fulfill entries until count reach
        while(addCycle&&entries.size()<count) {
            boolean addSuc = false;

            try {
                Schema ed = (Schema)ReflectionUtil.instantiate(this.entityClass);
                ed.reportError(rstSetter);
                entries.add(ed);
                addSuc = true;
            } catch(Throwable t) { }

            if(addCycle==true && addSuc==false) addCycle = false;
        }

        return entries;
    }


    /**
     * Creates the builder over tableName with the DISTINCT setting. On API level 14 and above it
     * looks up setStrict(boolean) through ReflectionUtil and calls it with true. When no method is
     * found or the call throws, the builder is returned without that call having taken effect, and
     * nothing is reported.
     */
    private SQLiteQueryBuilder buildQueryBuilder(String tableName, boolean distinct) {
        Object em = null;
        SQLiteQueryBuilder rst = new SQLiteQueryBuilder();
        if(tableName!=null) rst.setTables(tableName);
        rst.setDistinct(distinct);

        if(Build.VERSION.SDK_INT >= 14/*Build.VERSION_CODES.ICE_CREAM_SANDWICH*/) {
            em = new ReflectionUtil(null, null).getExecutable("android.database.sqlite.SQLiteQueryBuilder", "setStrict", new Class[] { boolean.class });
        }
        if(em!=null) {
            try {
                ReflectionUtil.invokeExecutable(em, rst, true); // setStrict(true)
            } catch(Throwable t) { }
        }

        return rst;
    }


    private boolean isDebug() {
        return false;
    }


    /**
     * Throws t unchanged, checked or not: the cast to the type parameter is erased, so the
     * compiler does not require checked exceptions to be declared. The RuntimeException return
     * type only lets callers write "throw rethrow(e)"; the method never returns normally.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T { throw (T)t; }
}
