/*
 * Opens the blacklist database through one process-wide instance, made lazily under the class lock
 * from the application context, so no activity is held by it. onCreate creates the table, and
 * onUpgrade drops it and creates it again, so any version change loses every stored rule.
 */
package com.welneno.skipify.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * One shared helper over the blacklist database, so every screen and the receiver use the same
 * connection.
 */
public class DbHelper extends SQLiteOpenHelper {

    private static DbHelper instance;

    public static synchronized DbHelper getInstance(Context context) {
        if (instance == null)
            instance = new DbHelper(context.getApplicationContext());
        return instance;
    }

    private DbHelper(Context context) {
        super(context, DbContract.DATABASE_NAME, null, DbContract.DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DbContract.BlacklistEntry.CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(DbContract.BlacklistEntry.DELETE_TABLE);
        onCreate(db);
    }
}
