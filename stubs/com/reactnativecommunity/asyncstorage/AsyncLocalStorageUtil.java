// Stand-in for AsyncStorage's AsyncLocalStorageUtil (the native module is not served here).
package com.reactnativecommunity.asyncstorage;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import static com.reactnativecommunity.asyncstorage.ReactDatabaseSupplier.KEY_COLUMN;
import static com.reactnativecommunity.asyncstorage.ReactDatabaseSupplier.TABLE_CATALYST;
import static com.reactnativecommunity.asyncstorage.ReactDatabaseSupplier.VALUE_COLUMN;

public class AsyncLocalStorageUtil {

    // The value kept under the key, or null.
    public static String getItemImpl(SQLiteDatabase db, String key) {
        try (Cursor cursor = db.query(TABLE_CATALYST, new String[]{VALUE_COLUMN}, KEY_COLUMN + "=?",
                new String[]{key}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }
}
