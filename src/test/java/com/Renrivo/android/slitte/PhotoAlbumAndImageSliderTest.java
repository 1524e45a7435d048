/*
 * Checks, under Robolectric, that the album screen lists the images stored in the local SQLite
 * database for its album id. It also checks that the screen's action bar and text view show the
 * album's title and description, and that a permission answer reaches PermissionManager's
 * callback. Finally, tapping a grid cell must open the image slider at that position, and tapping
 * a page there must hide the slider's action bar. The database is the app's shared singleton, so
 * the rows written here are read back by the activity.
 */
package com.Renrivo.android.slitte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.viewpager.widget.ViewPager;

import com.Renrivo.android.database.SQLDatabaseNew;
import com.Renrivo.android.slitte.data.model.Album;
import com.Renrivo.android.slitte.manager.PermissionManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** A photo album's grid (images of the local database) and the image slider that a tap opens. */
@RunWith(RobolectricTestRunner.class)
public class PhotoAlbumAndImageSliderTest {

    @Rule
    public final AppReset reset = new AppReset();

    @Test
    public void albumShowsItsStoredImagesAndATapOpensTheSliderAtThatImage() throws Exception {
        SQLiteDatabase db = SQLDatabaseNew.getInstance().getWritableDatabase();
        // Both rows carry album id 7, the same id as the Album passed below; the grid count of 2
        // asserted later depends on that match.
        for (String url : new String[]{"https://site.example/lake.jpg", "https://site.example/boat.jpg"}) {
            ContentValues row = new ContentValues();
            row.put("album_id", 7);
            row.put("url", url);
            db.insert("albums", null, row);
        }
        AppHost host = new AppHost();
        // host.start returns the activity it started; the Album (id 7, title, description) travels
        // as the intent extra that the screen reads.
        PhotoAlbumImagesActivity album = (PhotoAlbumImagesActivity) host.start(new Intent(RuntimeEnvironment.getApplication(),
                PhotoAlbumImagesActivity.class).putExtra(PhotoAlbumImagesActivity.INTENT_EXTRA_ALBUM_DATA, new Album(7, "Summer", "At the lake")));

        ActionBar bar = album.getSupportActionBar();
        assertEquals("Summer", bar.getTitle().toString());
        // DISPLAY_HOME_AS_UP is one bit of the options mask, so the test checks that bit rather
        // than comparing the whole value.
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals("At the lake", ((TextView) album.findViewById(R.id.tvText)).getText().toString());
        GridView grid = album.findViewById(R.id.gvPhotoAlbumGallery);
        assertEquals(2, grid.getAdapter().getCount());

        // a permission the screen asked for: the answer goes on to PermissionManager's caller
        List<Boolean> granted = new ArrayList<>();
        PermissionManager.checkPermission(album, PermissionManager.PERMISSIONS.CAMERA, granted::add);
        // The request code comes from Robolectric's record of the last request; passing the same
        // code back is what lets PermissionManager match the answer to this call.
        int request = shadowOf(album).getLastRequestedPermission().requestCode;
        // One result is given per requested permission; since all are granted, the callback
        // receives a single true.
        album.onRequestPermissionsResult(request, shadowOf(album).getLastRequestedPermission().requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(List.of(true), granted);

        // Position 1 is the second of the two stored images.
        grid.performItemClick(null, 1, 1);
        // settle runs the pending work and returns the new top activity, here the slider opened by
        // the tap.
        Activity slider = host.settle();
        assertTrue(slider instanceof ImageSliderActivity);
        // The title is position plus one over the image count: 1 + 1 = 2 of 2.
        assertEquals("2 / 2", slider.getTitle().toString());
        // The pager is taken as the first child of the slider's content view.
        ViewPager pager = (ViewPager) ((ViewGroup) slider.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(1, pager.getCurrentItem());
        ((View) pager.getAdapter().instantiateItem(pager, 1)).performClick();
        // Clicking the page instantiated at position 1 toggles the action bar off.
        assertFalse(((ImageSliderActivity) slider).getSupportActionBar().isShowing());
    }
}
