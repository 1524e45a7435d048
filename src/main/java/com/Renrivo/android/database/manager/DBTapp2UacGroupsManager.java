package com.Renrivo.android.database.manager;

import android.database.sqlite.SQLiteDatabase;

/**
 * Which user groups (UAC) may see which tapp.
 */
public class DBTapp2UacGroupsManager extends DBBaseManager {
    public static final String TABLE = "tapp2uacgroups";

    private static DBTapp2UacGroupsManager INSTANCE = null;

    public static synchronized DBTapp2UacGroupsManager getInstance() {
        if (INSTANCE == null)
            INSTANCE = new DBTapp2UacGroupsManager();
        return INSTANCE;
    }

    public void clearInstance() { INSTANCE = null; }

    @Override
    public void onCreateTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (tapp_id INTEGER, uac_group_id INTEGER)");
    }

    /** Before database version 42 the table had another form: it is made anew (the tapps are loaded again). */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion) {
        // Runs on every upgrade, since oldVersion is not checked. The rows are lost until the
        // tapps are loaded again.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreateTable(db);
    }
}
