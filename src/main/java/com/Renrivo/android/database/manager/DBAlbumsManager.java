/*
 * Reads album image URLs from the albums table, which maps an album id to image URLs; the table is
 * created through onCreateTable and read through the shared database that DBBaseManager opens.
 */
package com.Renrivo.android.database.manager;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * The images of the site's photo albums.
 */
public class DBAlbumsManager extends DBBaseManager {
    public static final String TABLE = "albums";

    private static DBAlbumsManager INSTANCE = null;

    /**
     * Synchronized so that two threads cannot both see null and build two managers.
     */
    public static synchronized DBAlbumsManager getInstance() {
        if (INSTANCE == null)
            INSTANCE = new DBAlbumsManager();
        return INSTANCE;
    }

    public void clearInstance() { INSTANCE = null; }

    @Override
    public void onCreateTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (album_id INTEGER, url TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion) {}

    /** The URLs of the album's images, in the order they were stored. */
    public ArrayList<String> getAlbumImages(long albumId) {
        open();
        ArrayList<String> images = new ArrayList<>();
        // An unknown album id gives an empty list; the cursor is closed by try-with-resources,
        // while the database is left open for later calls.
        try (Cursor cursor = database.query(TABLE, new String[]{"url"}, "album_id = ?",
                new String[]{String.valueOf(albumId)}, null, null, "rowid")) {
            while (cursor.moveToNext()) {
                images.add(cursor.getString(0));
            }
        }
        return images;
    }
}
