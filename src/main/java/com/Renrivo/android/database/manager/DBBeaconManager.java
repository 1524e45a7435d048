package com.Renrivo.android.database.manager;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * The site's beacons (since database version 41).
 */
public class DBBeaconManager extends DBBaseManager {
    public static final String TABLE = "beacons";

    private static DBBeaconManager INSTANCE = null;

    public static synchronized DBBeaconManager getInstance() {
        if (INSTANCE == null)
            INSTANCE = new DBBeaconManager();
        return INSTANCE;
    }

    public void clearInstance() { INSTANCE = null; }

    @Override
    public void onCreateTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (uuid TEXT, major INTEGER, minor INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion) {}

    /** Whether the site has any beacon, i.e. whether beacon scanning is of use. */
    public boolean hasBeacons() {
        open();
        // Counts rows only; any row counts, whatever its values.
        return DatabaseUtils.queryNumEntries(database, TABLE) > 0;
    }

    /** Keeps the site's beacons of the data sync (uuid, major, minor) in place of those kept before. */
    public void setBeacons(JsonArray beacons) {
        open();
        // Emptied first, so beacons missing from the sync do not linger. An empty array leaves the
        // table empty.
        database.delete(TABLE, null, null);
        for (JsonElement element : beacons) {
            JsonObject beacon = element.getAsJsonObject();
            ContentValues values = new ContentValues();
            // Each element must be an object holding uuid, major and minor. A missing key makes
            // get return null and the next call throw.
            values.put("uuid", beacon.get("uuid").getAsString());
            values.put("major", beacon.get("major").getAsInt());
            values.put("minor", beacon.get("minor").getAsInt());
            database.insert(TABLE, null, values);
        }
    }
}
