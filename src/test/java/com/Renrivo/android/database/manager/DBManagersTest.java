/*
 * Tests SQLDatabaseNew and the managers that use it. A new database has every table, and a
 * version-40 file is upgraded: new tables are added, tapp2uacgroups is reshaped, album rows are
 * kept and the saved-tapps preference is removed. It also checks album queries, beacon presence,
 * and deleteDatabase removing the file and the ticker flag. tearDown closes and clears the
 * singleton, so each test opens the database again.
 */
package com.Renrivo.android.database.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.Renrivo.android.database.SQLDatabaseNew;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.utils.Preferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DBManagersTest {

    /**
     * Tables that must exist in a new database; the check only needs each to have at least one
     * column.
     */
    private static final List<String> TABLES = Arrays.asList("albums", "news", "beacon_history", "beacons", "tapp2uacgroups");

    @After
    public void tearDown() {
        SQLDatabaseNew.getInstance().close();
        SQLDatabaseNew.getInstance().clearInstance();
    }

    private static List<String> columns(SQLiteDatabase db, String table) {
        List<String> columns = new ArrayList<>();
        try (Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (c.moveToNext()) {
                columns.add(c.getString(1));
            }
        }
        return columns;
    }

    @Test
    public void aNewDatabaseHasEveryManagersTable() {
        SQLiteDatabase db = SQLDatabaseNew.getInstance().getWritableDatabase();
        assertEquals(SQLDatabaseNew.DATABASE_VERSION, db.getVersion());
        for (String table : TABLES) {
            assertFalse(table, columns(db, table).isEmpty());
        }
    }

    @Test
    public void anOldDatabaseGetsTheNewTablesAndReloadsTheTapps() {
        Context context = SlitteApp.getAppContext();
        // Writes an older schema at version 40 under the same file name; onUpgrade stays empty
        // because this helper never opens a newer file.
        SQLiteOpenHelper old = new SQLiteOpenHelper(context, SQLDatabaseNew.DATABASE_NAME, null, 40) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE albums (album_id INTEGER, url TEXT)");
                db.execSQL("CREATE TABLE news (id INTEGER PRIMARY KEY, data TEXT)");
                db.execSQL("CREATE TABLE tapp2uacgroups (tapp_id INTEGER)");
                db.execSQL("INSERT INTO albums VALUES (1, 'https://img.example/1.jpg')");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        // Creating and then closing the file lets SQLDatabaseNew open it next and upgrade it from
        // version 40.
        old.getWritableDatabase();
        old.close();
        // Seeded so the test can show that the upgrade removes it.
        Preferences.setPreference(context, "PREF_SAVED_TAPPS", "[{\"id\":1}]");

        SQLiteDatabase db = SQLDatabaseNew.getInstance().getWritableDatabase();

        // Version 40 had only tapp_id; after the upgrade the table has both columns, in this
        // order.
        assertEquals(Arrays.asList("tapp_id", "uac_group_id"), columns(db, "tapp2uacgroups"));
        assertFalse(columns(db, "beacons").isEmpty());
        assertFalse(columns(db, "beacon_history").isEmpty());
        assertFalse(Preferences.exists(context, "PREF_SAVED_TAPPS"));
        // The album row written at version 40 survives the upgrade.
        assertEquals(Arrays.asList("https://img.example/1.jpg"), DBAlbumsManager.getInstance().getAlbumImages(1));
    }

    @Test
    public void anAlbumGetsItsOwnImagesInOrder() {
        SQLiteDatabase db = SQLDatabaseNew.getInstance().getWritableDatabase();
        // Rows are inserted as b, other, a; album 5 gives b then a, without album 6's image.
        db.execSQL("INSERT INTO albums VALUES (5, 'b.jpg'), (6, 'other.jpg'), (5, 'a.jpg')");

        assertEquals(Arrays.asList("b.jpg", "a.jpg"), DBAlbumsManager.getInstance().getAlbumImages(5));
        // An unknown album gives an empty list rather than null.
        assertTrue(DBAlbumsManager.getInstance().getAlbumImages(9).isEmpty());
    }

    @Test
    public void beaconsAreThereOnceOneIsStored() {
        assertFalse(DBBeaconManager.getInstance().hasBeacons());
        SQLDatabaseNew.getInstance().getWritableDatabase()
                .execSQL("INSERT INTO beacons VALUES ('f7826da6-4fa2-4e98-8024-bc5b71e0893e', 1, 2)");
        // One stored row is enough for hasBeacons to turn true.
        assertTrue(DBBeaconManager.getInstance().hasBeacons());
    }

    @Test
    public void deletingTheDatabaseRemovesItsFileAndTheTickerFlag() {
        Context context = SlitteApp.getAppContext();
        // After deleteTable the ticker preference exists and the database file is on disk, so the
        // next steps can show that both are removed.
        DBGeneralManager.getInstance().deleteTable("news");
        assertTrue(Preferences.exists(context, "PREFERENCES_FIRST_TICKER_LOAD"));
        assertTrue(context.getDatabasePath(SQLDatabaseNew.DATABASE_NAME).exists());

        DBGeneralManager.getInstance().deleteDatabase();

        assertFalse(context.getDatabasePath(SQLDatabaseNew.DATABASE_NAME).exists());
        assertFalse(Preferences.exists(context, "PREFERENCES_FIRST_TICKER_LOAD"));
        // Checking for beacons after the delete finds none, so the database starts empty again.
        assertFalse(DBBeaconManager.getInstance().hasBeacons());
    }
}
