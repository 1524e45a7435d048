/*
 * Drops single tables or the whole database file and keeps related preferences in step. It owns no
 * table of its own, so its create and upgrade hooks do nothing.
 */
package com.Renrivo.android.database.manager;

import android.database.sqlite.SQLiteDatabase;

import com.Renrivo.android.database.SQLDatabaseNew;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.utils.Preferences;
import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogData;

public class DBGeneralManager extends DBBaseManager {
    private static final String TAG = DBGeneralManager.class.getName();

    private static DBGeneralManager INSTANCE = null;
    public static DBGeneralManager getInstance()
    {
        if (INSTANCE == null)
            INSTANCE = new DBGeneralManager();
        return INSTANCE;
    }

    public void clearInstance() { INSTANCE = null; }

    /**
     * A null name is ignored. Any failure while dropping is logged and swallowed.
     */
    public void deleteTable(String tablename) {
        if (tablename == null)
            return;

        try {
            // Dropping the news table also sets the first-ticker-load flag to true.
            if (tablename.equals("news"))
                Preferences.setPreference(SlitteApp.getAppContext(), "PREFERENCES_FIRST_TICKER_LOAD", true);

            open();
            database.execSQL("DROP TABLE IF EXISTS " + tablename);
            // Both manager create hooks run after every drop, whichever table was named. A dropped
            // news or albums table is therefore created again, while any other dropped table is
            // not recreated here.
            DBNewsManager.getInstance().onCreateTable(database);
            DBAlbumsManager.getInstance().onCreateTable(database);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Cannot drop Table");
        }
    }

    public void deleteDatabase()
    {
        Log.v(TAG, "deleteDatabase");
        try
        {
            // close() is called before the file is deleted, and the first-ticker-load flag is
            // removed along with the file. The boolean from Context.deleteDatabase is only logged.
            close();
            Preferences.removePreference(SlitteApp.getAppContext(), "PREFERENCES_FIRST_TICKER_LOAD");
            boolean bResult = SlitteApp.getAppContext().deleteDatabase(SQLDatabaseNew.DATABASE_NAME);
            Log.v(TAG, "Database deleted Result: ", new LogData().add("result", bResult));
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            Log.e(TAG, "Database deleted Result: ", new LogData().add("ex", ex));
        }
    }

    @Override
    public void onCreateTable(SQLiteDatabase db) {}

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion) {}
}
