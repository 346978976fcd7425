package com.htc.apputil;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

/**
 * <p>{@link PrefsCursorStore}
 * 
 * <p>The {@link SharedPreferences} access wrapper to emulate a Cursor.
 */
public class PrefsCursorStore {

	/**
	 * Builds a one-row cursor. The field column is left out when field is null.
	 */
	private static Cursor buildCursor(Enum field, String value, String lastUpdated) {
		String[] cols = new String[(null!=field) ? 3 : 2];
		String[] values = new String[cols.length];
		int index = 0;
		if (null!=field && !TextUtils.isEmpty(field.name())) {
			cols[index] = ProviderStore.FIELD_FIELD;
			values[index++] = field.name();
		}
		cols[index] = ProviderStore.FIELD_DATA;
		values[index++] = value;
		cols[index] = ProviderStore.FIELD_LASTUPDATED;
		values[index++] = lastUpdated;
		// construct the Cursor
		MatrixCursor rtnCursor = new MatrixCursor(cols);
		try {
			rtnCursor.addRow(values);
		} catch (Throwable ignore) {
			// quiet-excpetion(s)
		}
		return rtnCursor;
	}

	/**
	 * Query the value of specific {@link Enum} object
	 * as the key to fetch a {@link Cursor} object.
	 * 
	 * @param context
	 *      the {@link Context} object of caller
	 * @param field
	 *      the {@link Enum} key object to identify the data coverage
	 * @return
	 *      Return the {@link Cursor} object, or {@code null} if no data is stored.
	 */
	/*package*/ static Cursor getCursor(Context context, Enum field) {
		Cursor rtn = null;
		if (null!=context && null!=field) {
			// get SharedPreferences store
			SharedPreferences sp = getPrefs(context, field);
			// Presence is tested on FIELD_DATA only, so a store holding only a time returns null.
			if (sp.contains(ProviderStore.FIELD_DATA)) {
				rtn = buildCursor(field, sp.getString(ProviderStore.FIELD_DATA, null), sp.getString(ProviderStore.FIELD_LASTUPDATED, null));
			}
		}
		return rtn;
	}

	/**
	 * Save the value as a platform {@link SharedPreferences} store.
	 * 
	 * @param context
	 *      the {@link Context} object of caller
	 * @param field
	 *      the {@link Enum} key object to identify the data coverage
	 * @param values
	 *      the value of the field to store
	 * @return
	 *      The success state.
	 */
	/*package*/ static boolean storeValues(Context context, Enum field, ContentValues values) {
		boolean rtn = false;
		if (null!=context && null!=field && null!=values) {
			SharedPreferences.Editor store = getPrefs(context, field).edit();
			// set the SharedPreferences data
			String data = values.getAsString(ProviderStore.FIELD_DATA);
			// If values has no data entry, null is written, which removes the key, and getCursor
			// then reports no data.
			store.putString(ProviderStore.FIELD_DATA, data);
			// append the system time
			String when = values.getAsString(ProviderStore.FIELD_LASTUPDATED);
			store.putString(ProviderStore.FIELD_LASTUPDATED, when);
			// save modification
			store.apply();
			// apply commits asynchronously, so true means the edit was queued, not that it has
			// reached disk.
			rtn = true;
		}
		return rtn;
	}

	/**
	 * Clear all values of {@link SharedPreferences} as a whole.
	 * 
	 * @param context
	 *      the {@link Context} object of caller
	 * @param field
	 *      the {@link Enum} key object to identify the data coverage
	 * @return
	 *      Return {@code true} if the storage contained data
	 *      before clearing; otherwise {@code false}.
	 */
	/*package*/ static boolean clearValues(Context context, Enum field) {
		boolean rtn = false;
		if (null!=context && null!=field) {
			SharedPreferences sp = getPrefs(context, field);
			// Checked before clearing so the result tells whether any data was stored.
			rtn = sp.contains(ProviderStore.FIELD_DATA);
			// get mutable key-value collection
			SharedPreferences.Editor store = sp.edit();
			// clear all entries of SharedPreferences
			store.clear();
			// save modification 
			store.apply();
		}
		return rtn;
	}

	/**
	 * Return the {@link SharedPreferences} Store for specific
	 * {@link Enum} object.
	 * 
	 * @param context
	 *      the {@link Context} object of caller
	 * @param field
	 *      the {@link Enum} object
	 * @return
	 *      the {@link SharedPreferences} store.
	 */
	private static SharedPreferences getPrefs(Context context, Enum field) {
		// Each enum constant has its own preferences file. Example: a constant named SIM maps to
		// "sp_SIM".
		return context.getSharedPreferences(ProviderStore.SP_PREFIX.concat(field.name()), Context.MODE_PRIVATE);
	}

    /**
     * Returns null only when sideDb is null.
     */
    static SQLiteDatabase getWritableDb(SQLiteOpenHelper sideDb){

    	SQLiteDatabase db = null;
    	if (null!=sideDb) {
	        try {
	        	db = sideDb.getWritableDatabase();
	        } catch(Throwable ignore) {
			}
			if (null==db) {
			    // retry once; a second failure is thrown to the caller
		        db = sideDb.getWritableDatabase();
			}
    	}
    	return db;
    }

}
