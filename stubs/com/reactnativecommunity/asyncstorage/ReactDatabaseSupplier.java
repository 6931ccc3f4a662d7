// Stand-in for AsyncStorage's ReactDatabaseSupplier (the native module is not served here):
// the SQLite database in which the JS side keeps its key-value pairs.
package com.reactnativecommunity.asyncstorage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ReactDatabaseSupplier extends SQLiteOpenHelper {
    static final String TABLE_CATALYST = "catalystLocalStorage";
    static final String KEY_COLUMN = "key";
    static final String VALUE_COLUMN = "value";

    private static ReactDatabaseSupplier instance;
    private final Context context;

    private ReactDatabaseSupplier(Context context) {
        super(context, "RKStorage", null, 1);
        this.context = context;
    }

    // One for the application; a new application (each test has one) gets its own.
    public static synchronized ReactDatabaseSupplier getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) {
            instance = new ReactDatabaseSupplier(application);
        }
        return instance;
    }

    public synchronized SQLiteDatabase get() {
        return getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_CATALYST + " (" + KEY_COLUMN + " TEXT PRIMARY KEY, "
                + VALUE_COLUMN + " TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
