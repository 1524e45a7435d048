/*
 * Creates the beacon_history table of uuid, major, minor and a timestamp; it holds no read or
 * write methods, only the table's creation through the shared DBBaseManager hooks.
 */
package com.Renrivo.android.database.manager;

import android.database.sqlite.SQLiteDatabase;

/**
 * The history of the beacons met (since database version 41).
 */
public class DBBeaconHistoryManager extends DBBaseManager {
    public static final String TABLE = "beacon_history";

    private static DBBeaconHistoryManager INSTANCE = null;

    public static synchronized DBBeaconHistoryManager getInstance() {
        if (INSTANCE == null)
            INSTANCE = new DBBeaconHistoryManager();
        return INSTANCE;
    }

    public void clearInstance() { INSTANCE = null; }

    @Override
    public void onCreateTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (uuid TEXT, major INTEGER, minor INTEGER, timestamp INTEGER)");
    }

    /**
     * Empty, so an upgrade keeps existing rows and columns untouched.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion) {}
}
