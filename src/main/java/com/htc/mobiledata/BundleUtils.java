package com.htc.mobiledata;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;

public class BundleUtils {

    /**
     * Get bundle data from db.
     * @param context Application context
     * @param uri  bundle content resolver uri string
     * @return bundle data if succesful, null otherwise
     */
    public static Bundle readBundle(Context context, String uri) {
        // Returns null for a null context or uri, a null or empty cursor, a missing "value"
        // column, or any Throwable while reading or decoding. Only the first row is read, and the
        // cursor is closed on every path where it is non-null.
        Bundle bundle = null;

        if(context != null && uri != null) {
            Uri contenturi = Uri.parse(uri);
            Cursor cursor = context.getContentResolver().query(contenturi, null, null, null, null);
            if(cursor != null) {
                if(cursor.getCount() != 0) {
                    int index = cursor.getColumnIndex("value");
                    if(-1 != index) {
                        cursor.moveToFirst();
                        try {
                            byte[] data = cursor.getBlob(index);
                            bundle = bytesToBundle(data);
                        } catch (Throwable e) {
                        } finally {
                            if (null != cursor && !cursor.isClosed()) {
                                cursor.close();
                            }
                        }
                    } else if(!cursor.isClosed()) {
                        cursor.close();
                    }
                } else if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        }

        return bundle;
    }

     /**
      * Transfers a marshalled byte array to bundle data
      * @param bytes marshalled parcel data
      * @return transferred bundle data
      */
    public static Bundle bytesToBundle(byte[] bytes) {
        // bytes must not be null, because its length is read.
        Parcel parcel = Parcel.obtain();
        try {
        parcel.unmarshall(bytes, 0, bytes.length);
        // unmarshall leaves the position at the end of the data, so it is reset to 0 before the
        // Bundle is read back.
        parcel.setDataPosition(0);
        Bundle bundle = new Bundle();
        if (null == bundle) {
            bundle = null;
        } else {
            bundle.readFromParcel(parcel);
        }
        return bundle;
        } finally {
            parcel.recycle();
        }
    }

}
