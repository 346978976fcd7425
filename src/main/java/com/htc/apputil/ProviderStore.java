package com.htc.apputil;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.Date;

/**
 * <p>{@link ProviderStore}
 * 
 * <p>This class stores and loads the value of a single field
 * through a {@link ProviderSession}.
 */
public class ProviderStore extends StatusHolder {

	// define the meta-field name
    public static final String FIELD_FIELD = "field";
    /**
     * PrefsCursorStore builds its cursors with these same column names.
     */
    public static final String FIELD_DATA = "data";
	public static final String FIELD_LASTUPDATED = "time";
	/**
	 * Prefix of each SharedPreferences file name used by PrefsCursorStore.
	 */
	public static final String SP_PREFIX = "sp_";

	// internal variables
	private String uri;
	/**
	 * Used only in describeState; queries use uri, which is uriPath plus "/" and the field name.
	 */
	private String uriPath;

	/**
	 * Construct the {@link ProviderStore} for one field under a content path.
	 * 
	 * @param uriPath
	 *     the Content Uri Path String
	 * @param field
	 *     the specific field to category data row
	 * @param tag
	 *     the customized logging tag, or {@code null} for auto-generate
	 */
	public ProviderStore(String uriPath, Enum field, String tag){
		super();
		// Throws IllegalArgumentException when uriPath or field is missing.
		this.init(uriPath, field, tag);
	}

    // ----------------- Data fetching Functions ------------------

	/**
	 * Reset the cached state and query the value again.
	 * 
	 * @param providerSession
	 *     The data provider access interface.
	 * @return
	 *     Return the status of the completed Query.
	 */
	public synchronized boolean load(ProviderSession providerSession){
		// Load and save methods share this object's lock, so a reload cannot interleave with a
		// write.
		return this.reload(providerSession);
	}

    // ----------------- Data store Functions ------------------
	/**
	 * Save the {@code Long} typed value to content database.
	 * 
	 * @param providerSession
	 *     the provider access interface
	 * @param value
	 *     the new value going to store
	 * @param when
	 *     the time stamp to store
	 * @return
	 *     the status of the completed operation
	 */
	public synchronized boolean saveLongAt(ProviderSession providerSession, Long value, Date when){
		// A null value deletes the field row instead of storing it.
		return this.write(providerSession, (Object)value, this.formatDate(when));
	}

	/**
	 * Save the {@code Boolean} typed value to content database.
	 * 
	 * @param providerSession
	 *     the provider access interface
	 * @param value
	 *     the new value going to store
	 * @param when
	 *     the time stamp to store
	 * @return
	 *     the status of the completed operation
	 */
	public synchronized boolean saveBoolAt(ProviderSession providerSession, Boolean value, Date when){
		return this.write(providerSession, (Object)value, this.formatDate(when));
	}

	/**
	 * Save the {@code String} typed value to content database.
	 * 
	 * @param providerSession
	 *     the provider access interface
	 * @param value
	 *     the new value going to store
	 * @param elapsedAt
	 *     the time stamp to store
	 * @return
	 *     the status of the completed operation
	 */
	public synchronized boolean saveStringAt(ProviderSession providerSession, String value, Date elapsedAt){
		return this.write(providerSession, (Object)value, this.formatDate(elapsedAt));
	}

	/**
	 * Save the {@code String} typed value to content provider, with the
	 * time stamp given in milliseconds.
	 * 
	 * @param providerSession
	 *     the provider access interface
	 * @param value
	 *     the new value going to store
	 * @param elapsedTime
	 *     the time stamp to store
	 * @return
	 *     the status of the completed operation
	 */
	public synchronized boolean saveStringTimed(ProviderSession providerSession, String value, Long elapsedTime){
		return this.write(providerSession, value, this.longOrNow(elapsedTime));
	}

	/**
	 * Implement the function to return the text representative description
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString(){
		return this.describeState(this.tag);
	}

    // ----------- Helper function ------------
	/**
	 * Validate the parameters and set up the content path and logging tag.
	 * 
	 * @param uriPath
	 *     the Content Uri Path String
	 * @param field
	 *     the specific field to category data row
	 * @param tag
	 *     the customized logging tag, or {@code null} for auto-generate
	 */
	private void init(String uriPath, Enum field, String tag){
		// validate the parameter
		StringBuilder builder = new StringBuilder();
		// uriPath is stored before validation, but a failed check throws, so no instance keeps an
		// invalid value.
		this.uriPath = uriPath;
		if (null==uriPath) {
			builder.append("uriPath");
		}
		// set meta-field of the specific enumeration
		this.field = field;
		// Both missing parts are reported together. Example: a null uriPath and a null field give
		// "uriPath and field required".
		if (null==field || TextUtils.isEmpty(field.name())) {
			if (0<builder.length()) builder.append(" and ");
			builder.append("field");
		}
		// test if has invalid status
		if (0<builder.length()) {
			throw new IllegalArgumentException(builder.append(" required").toString());
		} else {
			// append the key field as the category
			builder.setLength(0); // clear the previous string content to merge
			// Example: uriPath "items" and a constant named SIM give uri "items/SIM".
			builder.append(uriPath);
			if (field!=null) {
				builder.append('/');
				builder.append(field.name());
			}
			this.uri = builder.toString();
		}
		// save the setting of logging tag
		if (TextUtils.isEmpty(tag)) {
			// generate the automc tag
			this.tag = "PrvdrSt-";
			// Example: a constant named SIM gives the tag "PrvdrSt-SIM".
			if (null!=field) {
				this.tag = this.tag.concat(field.name());
			}
		} else {
			this.tag = tag;
		}
	}

    /**
     * Reload the information from SQL field query (SELECT ...).
     * 
	 * @param providerSession
	 * 		the data provider access interface (must not be {@code null})
     * @return
     *      Return the status of the completed Query.
     */
    private boolean reload(ProviderSession providerSession){
		// fetched is set before querying, so describeState shows the query outcome even when the
		// query fails.
		this.reset();
    	this.fetched = true;
    	return this.queryValue(providerSession);
    }

    /**
     * Query the value from the existing store.
     * 
	 * @param providerSession
	 * 		the data provider access interface (must not be {@code null})
     * @return
     *      Return {@code true} on success; {@code false} on unsuccess.
     */
    private boolean queryValue(ProviderSession providerSession){

		final int TT_NOW = 0;
    	long[] takesMillis = new long[10];
        // query from the uri category
        Cursor rtnCursor = null;
        int tookStart = mark(takesMillis, TT_NOW);
        try {
			// Selects only rows whose field column equals the constant name. The name is passed as
			// a selection argument, not written into the SQL text.
			rtnCursor = providerSession.query2(this.uri
    			// and using the field to category the wildcard
    			, null
    			, FIELD_FIELD + " = ?"
    			, new String[]{this.field.name()}
    			, null);
        } catch(Throwable tx) {
            // The failure is kept in lastError, and readCursor still runs with a null cursor.
            this.lastError = tx;
        }
		StringBuilder sb = new StringBuilder();
        boolean completed = readCursor(rtnCursor, takesMillis, tookStart, sb);
        if (this.isLogging()) {
        	Log.d(this.tag, sb.append(" => ").append(this.describeState(this.tag)).toString(), this.lastError);
        }
        return completed;
    }

    /**
     * Persist the value into the provider: update the field row, insert it
     * if allowed and missing, or delete it for a {@code null} value.
     * 
     * @param providerSession
     * 		the properly-open {@code ContentProvider} session
     * @param valueToSave
     * 		the data object to save, or {@code null} to delete the field
     * @param time
     * 		the setting of {@link #FIELD_LASTUPDATED}, or {@code null} to leave it out
     * @return
     * 		Return the status of the completed operation.
     */
    private boolean write(ProviderSession providerSession, Object valueToSave, String time) {

    	// construct the current status for comparison
		StringBuilder sb = new StringBuilder();
       	// When setValue reports a null value, the row is deleted instead of being updated.
       	boolean is_NULL = this.setValue(valueToSave, sb);

        final int TT_SAVE = 0;
    	long[] takesMillis = new long[3];
    	int tookStart;

        if (!is_NULL) {
			ContentValues entry = new ContentValues();
	        entry.put(FIELD_DATA, this.value);
	        if (time != null) {
		        entry.put(FIELD_LASTUPDATED, time);
	        }
			tookStart = mark(takesMillis, TT_SAVE);
	        try {
		        // Update comes first; a row is inserted only when no existing row matched.
		        this.rowCount = providerSession.update3(this.uri
		        	, entry
		        	, FIELD_FIELD + " = ?"
		        	, new String[]{this.field.name()});
	        } catch(Throwable tx) {
	        	this.lastError = tx;
	        }

	        // An update error never leads to an insert. The field column is added only for the
	        // insert, since the update matches it through the selection.
	        if (this.insertAllowed && (this.lastError==null) && this.rowCount==0) {
				// no existing entry, insert a new one
		        entry.put(FIELD_FIELD, this.field.name());
				Uri uri = null;
				tookStart = mark(takesMillis, tookStart);
				try {
					uri = providerSession.insert2(this.uri, entry);
			    } catch(Throwable tx) {
			       	this.lastError = tx;
			    }
				if (this.lastError==null && uri != null) {
					sb.append(" entry[").append(uri.getLastPathSegment()).append(']');
					// A successful insert counts as one affected row, like a matching update.
					this.rowCount = 1;
				}
	        }
	    	this.time = time;
		} else {
			// delete the category because of NULL value assignment
			tookStart = mark(takesMillis, TT_SAVE);
			try {
				// rowCount holds the number of rows removed; zero means the field was not stored.
				this.rowCount = providerSession.delete2(this.uri, FIELD_FIELD + " = ?", new String[]{this.field.name()});
			} catch(Throwable tx) {
				this.lastError = tx;
			}
		}

		tookStart = mark(takesMillis, tookStart);
		boolean rtn = appendSummary(takesMillis, tookStart, sb);
        if (this.isLogging()) {
        	Log.d(this.tag, sb.append(" => ").append(this.describeState(this.tag)).toString(), this.lastError);
        }
        return rtn;
    }

	private synchronized String describeState(String prefixTag) {
		String rtn = null;
		// Before any load or save, only the path and field are described.
		if (!this.fetched && !this.set) {
			rtn = "path: " + this.uriPath
					+ ", field: " + this.field.name();
		} else {
			rtn = this.describe(prefixTag);
		}
		return rtn;
	}
}
