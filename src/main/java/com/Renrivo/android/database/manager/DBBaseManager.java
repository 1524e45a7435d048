package com.Renrivo.android.database.manager;

import android.database.sqlite.SQLiteDatabase;

import com.Renrivo.android.database.SQLDatabaseNew;

/**
 * A manager of some tables of the app's database (SQLDatabaseNew), which creates and upgrades them.
 */
public abstract class DBBaseManager {

    protected SQLiteDatabase database;

    /** Opens the app's database (again, if it was closed) for this manager. */
    protected void open() {
        // Called before each query, so a manager works again after close().
        database = SQLDatabaseNew.getInstance().getWritableDatabase();
    }

    /** Closes the app's database. */
    protected void close() {
        SQLDatabaseNew.getInstance().close();
        // Cleared so the closed handle is not reused; open() must run before the next query.
        database = null;
    }

    public abstract void onCreateTable(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion);
}
