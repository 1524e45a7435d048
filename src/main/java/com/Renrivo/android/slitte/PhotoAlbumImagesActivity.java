/*
 * Shows the images of one photo album in a grid. onCreate inflates the layout and applies
 * ColorManager colors. handleIntent then reads the Album parcel from the launching intent, sets
 * the title and the optional description header, fills the album with images from DBAlbumsManager
 * and builds the adapter. Only after that is the adapter attached to the grid, also as its item
 * click listener, so an intent without the album extra leaves the grid empty. Back navigation
 * first lets an open WebDialog close through an EventBus event, and only finishes the activity
 * when none is shown.
 */
package com.Renrivo.android.slitte;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.database.manager.DBAlbumsManager;
import com.Renrivo.android.slitte.adapters.AlbumImageAdapter;
import com.Renrivo.android.slitte.data.model.Album;
import com.Renrivo.android.slitte.events.OnBackPressedEvent;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.Renrivo.android.slitte.web.WebDialog;
import com.renrivo.utilities.logger.Log;

public class PhotoAlbumImagesActivity extends BaseActivity
{
    // ---------- Public constants ----------------------------------------------------------------

    public static final String INTENT_EXTRA_ALBUM_DATA = "INTENT_EXTRA_ALBUM_DATA";

    public static final String TAG = PhotoAlbumImagesActivity.class.getName();

    // ---------- Private members -----------------------------------------------------------------

    private GridView m_gvPhotoGallery;
    private AlbumImageAdapter m_aiaImagesAdapter;
    private Album m_album;
    private View m_vInfoHeader;
    private TextView m_tvInfoHeader;

    // ---------- Overridden methods --------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Log.v(TAG, "onCreate");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photoalbumimages);
        findViewById(android.R.id.content).setBackgroundColor(ColorManager.getINSTANCE().getTappBackground());

        m_gvPhotoGallery = (GridView) findViewById(R.id.gvPhotoAlbumGallery);
        m_vInfoHeader = findViewById(R.id.vAlbumInfoHeader);
        // The text view is looked up inside the header view, so the header has to be found first.
        m_tvInfoHeader = (TextView) m_vInfoHeader.findViewById(R.id.tvText);
        m_tvInfoHeader.setTextColor(ColorManager.getINSTANCE().getBodyText());

        // Handle intent
        if (getIntent() != null)
        {
            handleIntent(getIntent());
        }

        // Set adapter
        if (m_gvPhotoGallery != null && m_aiaImagesAdapter != null)
        {
            // Both checks matter: the grid may be missing from the layout, and the adapter stays
            // null when the intent carried no album.
            m_gvPhotoGallery.setAdapter(m_aiaImagesAdapter);
            m_gvPhotoGallery.setOnItemClickListener(m_aiaImagesAdapter);
        }
    }

    @Override
    protected void onResume()
    {
        Log.v(TAG, "onResume");
        super.onResume();
    }

    @Override
    protected void onStart()
    {
        Log.v(TAG, "onStart");
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        Log.v(TAG, "onStop");
        super.onStop();
        // Resets the shared WebDialog state each time this activity stops.
        WebDialog.getInstance().resetWebDialogs();
    }

    @Override
    protected void onDestroy()
    {
        Log.v(TAG, "onDestroy");
        m_aiaImagesAdapter = null;
        super.onDestroy();

    }

    @Override
    protected void onPause()
    {
        Log.v(TAG, "onPause");
        super.onPause();
    }

    // ---------- Private methods -----------------------------------------------------------------

    private void handleIntent(Intent intent)
    {
        Log.v(TAG, "handleIntent");
        // Check for album data
        if (intent.hasExtra(INTENT_EXTRA_ALBUM_DATA))
        {
            m_album = intent.getParcelableExtra(INTENT_EXTRA_ALBUM_DATA);
            getSupportActionBar().setTitle(m_album.getName());
            // TextUtils.isEmpty treats null like an empty string, so a missing description hides
            // both the info scroll area and the header.
            if (!TextUtils.isEmpty(m_album.getDescription()))
            {
                findViewById(R.id.svAlbumsInfo).setVisibility(View.VISIBLE);
                m_vInfoHeader.setVisibility(View.VISIBLE);
                m_tvInfoHeader.setText(m_album.getDescription());
            }
            else
            {
                findViewById(R.id.svAlbumsInfo).setVisibility(View.GONE);
                m_vInfoHeader.setVisibility(View.GONE);
            }

            // Images are fetched from the database by album id and stored on the album before the
            // adapter is built, so the adapter receives the full list.
            m_album.setImages(DBAlbumsManager.getInstance().getAlbumImages(m_album.getId()));
            m_aiaImagesAdapter = new AlbumImageAdapter(PhotoAlbumImagesActivity.this, m_album);
        }
    }

    // ---------- Callbacks/Event handling --------------------------------------------------------

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Log.v(TAG, "onOptionItemSelected");
        int itemId = item.getItemId();
        if (itemId == android.R.id.home)
        {
            // Home goes through onBackPressed, so an open WebDialog closes instead of the
            // activity; the super call still runs afterwards.
            onBackPressed();

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Closes WebDialogs if shown, otherwise finishes the activity
     */
    @Override
    public void onBackPressed()
    {
        Log.v(TAG, "onBackPressed");

        if (WebDialog.getInstance().isWebDialogIsShown())
        {
            // The subscriber to this event closes the shown WebDialog, and the activity stays
            // open.
            EventBus.getInstance().post(new OnBackPressedEvent());
        }
        else
        {
            finish();
        }
    }
}
