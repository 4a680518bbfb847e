/*
 * Wraps one SQLiteOpenHelper in a process-wide singleton and runs QueryExecutor callbacks against
 * its writable database. initializeInstance must be called before getInstance. executeQuery opens
 * or reuses the database, runs the executor and releases it in finally, even if the executor
 * throws.
 */
package com.taldalin.hybrid.orm;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.taldalin.hybrid.android.db.QueryExecutor;

/**
 * Process-wide access to the app database. Every query opens the writable database and the last
 * one to finish closes it again; an open counter lets an executor run further queries from
 * inside its own run (SqlHelper.run with a flag does this).
 */
public class DatabaseManager {

    private static DatabaseManager instance;

    private final SQLiteOpenHelper helper;
    private SQLiteDatabase database;
    private int openCounter = 0;

    private DatabaseManager(SQLiteOpenHelper helper) {
        this.helper = helper;
    }

    /**
     * Replaces the helper on every call.
     */
    public static synchronized void initializeInstance(SQLiteOpenHelper helper) {
        // A manager obtained earlier keeps its old helper and counter, so queries already running
        // are not affected.
        instance = new DatabaseManager(helper);
    }

    public static synchronized DatabaseManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException(DatabaseManager.class.getSimpleName()
                    + " is not initialized, call initializeInstance(..) first.");
        }
        return instance;
    }

    public Object executeQuery(QueryExecutor executor) throws Exception {
        SQLiteDatabase db = openDatabase();
        try {
            return executor.run(db);
        } finally {
            closeDatabase();
        }
    }

    private synchronized SQLiteDatabase openDatabase() {
        // A fresh database is also fetched when the cached one was closed, so a close made
        // elsewhere does not break the next query.
        if (openCounter == 0 || database == null || !database.isOpen()) {
            database = helper.getWritableDatabase();
        }
        openCounter++;
        return database;
    }

    private synchronized void closeDatabase() {
        // The database is only closed when the last user leaves. For example: the outer query
        // opens (count 1), a nested one reuses it (2) and releases it (1, still open), and the
        // outer one releases it (0, closed).
        openCounter--;
        if (openCounter <= 0) {
            openCounter = 0;
            if (database != null && database.isOpen()) {
                database.close();
            }
            database = null;
        }
    }
}
