/*
 * Checks two helpers. Cover timestamps are stored per title and per kind (image, video, second
 * layer), reset one title at a time, and a title's cover file is deleted from its folder.
 * Distances are worked out between coordinates and, once a location is saved in the preferences,
 * measured from it as text.
 */
package com.Renrivo.android.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.Renrivo.android.slitte.AppReset;
import com.Renrivo.android.slitte.data.FileManager;
import com.Renrivo.android.slitte.utils.Preferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The title covers' timestamps and files per title; the distances to a place that the site search shows. */
@RunWith(RobolectricTestRunner.class)
public class CoverImagesAndDistancesTest {

    @Rule
    public final AppReset reset = new AppReset();

    private final Application m_app = RuntimeEnvironment.getApplication();

    @Test
    public void coverTimestampsAreKeptPerTitleAndKindAndTheirFilesDeleted() throws Exception {
        CoverImageHelper.setTitleImageTimestamp(5, 100, false);
        CoverImageHelper.setTitleImageTimestamp(6, 200, false);
        CoverImageHelper.setTitleVideoTimestamp(5, 300, false);
        assertEquals(100, CoverImageHelper.getTitleImageTimestamp(5));
        assertEquals(200, CoverImageHelper.getTitleImageTimestamp(6));
        assertEquals(300, CoverImageHelper.getTitleVideoTimestamp(5));
        // A kind never set for a title reads as -1, the same value a reset leaves behind.
        assertEquals(-1, CoverImageHelper.getTitleSecondLayerTimestamp(5));
        // With true as the last argument, title 5's image timestamp is cleared rather than set to
        // 0, while title 6 keeps its 200.
        CoverImageHelper.setTitleImageTimestamp(5, 0, true);
        assertEquals(-1, CoverImageHelper.getTitleImageTimestamp(5));
        assertEquals(200, CoverImageHelper.getTitleImageTimestamp(6));

        File image = new File(FileManager.getImagePath(m_app, FileManager.eImageTypes.TappCover, "background_image.png", "5"));
        // createNewFile fails when the folder is missing, so the folder for title 5 is made first.
        image.getParentFile().mkdirs();
        // Asserting the creation means the later exists check can only pass because
        // deleteTitleImageFile removed a file that was really there.
        assertTrue(image.createNewFile());
        CoverImageHelper.deleteTitleImageFile(5);
        assertFalse(image.exists());
    }

    @Test
    public void distancesAreInMetresOrGermanKilometresFromTheSavedLocation() {
        GPSManager gps = GPSManager.getINSTANCE();
        // The tolerance is zero, so this pair must give exactly 700. At latitude 51, 0.01 degree
        // of longitude is roughly 700 m.
        assertEquals(700, gps.getGPSDistance(51.0, 7.0, 51.0, 7.01), 0);
        // No location is saved yet, so the distance from the current position is null rather than
        // a text.
        assertNull(gps.getGPSDistanceFromCurrentPosition(51.0, 7.01));
        Preferences.setPreference(m_app, "PREF_LOCATION_LAT", "51.0");
        Preferences.setPreference(m_app, "PREF_LOCATION_LONG", "7.0");
        assertEquals("700 m", gps.getGPSDistanceFromCurrentPosition(51.0, 7.01));
        // Twice the step, about 1400 m, is shown in kilometres with one decimal and a comma as the
        // decimal mark.
        assertEquals("1,4 km", gps.getGPSDistanceFromCurrentPosition(51.0, 7.02));
    }
}
