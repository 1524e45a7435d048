/*
 * Creates and upgrades the app's SQLite database file through one shared helper instance. Table
 * creation is handed to the album, news, beacon history, beacon and Tapp2UacGroups managers, each
 * given the open database. An upgrade runs only the steps whose version thresholds the old file is
 * below.
 */
package com.Renrivo.android.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.Renrivo.android.database.manager.DBAlbumsManager;
import com.Renrivo.android.database.manager.DBBeaconHistoryManager;
import com.Renrivo.android.database.manager.DBBeaconManager;
import com.Renrivo.android.database.manager.DBNewsManager;
import com.Renrivo.android.database.manager.DBTapp2UacGroupsManager;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.utils.Preferences;
import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogData;

public class SQLDatabaseNew extends SQLiteOpenHelper {
    public static final String TAG = SQLDatabaseNew.class.getName();
    public static final String DATABASE_NAME = "Slitte.db";
    // !!!ACHTUNG VERSION-NR HOCH-ZÄHLEN UND ÜBERLEGEN, WIE MAN UPDATET!!!
    public static final int DATABASE_VERSION = 52;
    private static SQLDatabaseNew INSTANCE = null;

    /**
     * Builds the helper on the first call, using the application context. The method is
     * synchronized so that concurrent first callers share one instance.
     */
    public static synchronized SQLDatabaseNew getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new SQLDatabaseNew(SlitteApp.getAppContext());
        }
        return INSTANCE;
    }

    /**
     * Drops the shared reference so the next getInstance() builds a fresh helper. This object
     * itself is not closed here.
     */
    public synchronized void clearInstance(){
        INSTANCE = null;
    }

    private SQLDatabaseNew(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.v(TAG, "onCreate");
        DBAlbumsManager.getInstance().onCreateTable(db);
        DBNewsManager.getInstance().onCreateTable(db);
        DBBeaconHistoryManager.getInstance().onCreateTable(db);
        DBBeaconManager.getInstance().onCreateTable(db);
        DBTapp2UacGroupsManager.getInstance().onCreateTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.v(TAG, "onUpgrade", new LogData().add("oldVersion", oldVersion).add("newVersion",newVersion));
        // Steps are keyed on the old version. An upgrade from 40 runs both blocks, from 41 only
        // the groups upgrade, and from 42 upward neither.
        if(oldVersion < 42)
            DBTapp2UacGroupsManager.getInstance().onUpgrade(db, oldVersion);
        if(oldVersion < 41)
        {
            //ab version 41 neu!
            DBBeaconHistoryManager.getInstance().onCreateTable(db);
            DBBeaconManager.getInstance().onCreateTable(db);
        }
        // Runs on every upgrade whatever the old version, clearing the stored saved-tapps
        // preference.
        Preferences.setPreference(SlitteApp.getAppContext(), "PREF_SAVED_TAPPS", null);
    }
}
