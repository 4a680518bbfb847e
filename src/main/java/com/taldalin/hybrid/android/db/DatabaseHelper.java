/*
 * Supplies the SQLiteOpenHelper for hybrid.db at version 1, with create and upgrade callbacks that
 * leave the schema untouched.
 */
package com.taldalin.hybrid.android.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the app database hybrid.db. The tables are not created here: the sync builds them from
 * the ORM meta (SyncDBHelper).
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "hybrid.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on the next open, which here only records
     * the new version.
     */
    public static final int DATABASE_VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // No schema of its own; tables come from the ORM meta during the sync.
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No schema of its own; SyncDBHelper adds missing columns during the sync.
    }
}
