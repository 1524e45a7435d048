/*
 * Creates the news table, where each row is keyed by an integer id and holds its data as text.
 */
package com.Renrivo.android.database.manager;

import android.database.sqlite.SQLiteDatabase;

/**
 * The news ticker's table.
 */
public class DBNewsManager extends DBBaseManager {
    public static final String TABLE = "news";

    private static DBNewsManager INSTANCE = null;

    public static synchronized DBNewsManager getInstance() {
        if (INSTANCE == null)
            INSTANCE = new DBNewsManager();
        return INSTANCE;
    }

    public void clearInstance() { INSTANCE = null; }

    @Override
    public void onCreateTable(SQLiteDatabase db) {
        // IF NOT EXISTS lets this run on every create without failing on an existing table.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (id INTEGER PRIMARY KEY, data TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion) {}
}
