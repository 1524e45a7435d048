/*
 * Runs the main screen against a stub backend and checks its action bar. A stored logo replaces
 * the text title. The bar slides up while the page scrolls down and is whole again back at the
 * top. Cover and profile images appear after their update events, and a page's title-image call
 * hides and shows the cover. The images are written straight to the paths FileManager gives, so no
 * download has to run.
 */
package com.Renrivo.android.slitte.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.View;
import android.widget.ImageView;

import com.Renrivo.android.slitte.AppHost;
import com.Renrivo.android.slitte.AppReset;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.data.FileManager;
import com.Renrivo.android.slitte.events.OnBackgroundImageUpdate;
import com.Renrivo.android.slitte.fragments.NewURLFragment;
import com.Renrivo.android.slitte.network.events.OnUserImageChanged;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.Renrivo.android.slitte.web.ChaynsWebView;
import com.Renrivo.android.slitte.web.call.ChaynsUIFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import stubs.server.BackendServer;

/** The main screen's action bar: logo, cover image, profile picture, collapsing with the page, title image toggled. */
@RunWith(RobolectricTestRunner.class)
public class ActionBarManagerTest {

    @Rule
    public final AppReset reset = new AppReset();

    /** An image file where the downloads keep it. */
    private static void image(SlitteActivity activity, FileManager.eImageTypes type, String name, int width) throws Exception {
        // Writes a PNG of width by width / 2 pixels, for example 64 gives 64x32, so the assertions
        // can tell the images apart by width.
        ImageIO.write(new BufferedImage(width, width / 2, BufferedImage.TYPE_INT_RGB), "png",
                new File(FileManager.getImagePath(activity, type, name)));
    }

    @Test
    public void actionBarShowsTheSitesImagesAndCollapsesWithThePage() throws Exception {
        // Stored before the app starts, so the logo data is already there when the action bar is
        // built.
        Preferences.setPreference(org.robolectric.RuntimeEnvironment.getApplication(), "PREF_ACTIONBAR_LOGO_IMAGE_DATA",
                "{\"url\":\"https://site.example/logo.png\",\"timestamp\":7}"); // the site's header logo
        try (BackendServer server = BackendServer.start()) {
            AppHost host = new AppHost();
            SlitteActivity main = (SlitteActivity) host.startMain();
            assertEquals(View.VISIBLE, main.findViewById(R.id.ivToolbarLogo).getVisibility());
            assertEquals(View.GONE, main.findViewById(R.id.tvToolbarTitle).getVisibility());

            // the page scrolls down: the bar moves up out of sight; back at the top it is whole again
            ChaynsWebView web = ((NewURLFragment) main.m_navigationManager.getCurrentFragment()).getWebView();
            View bar = main.findViewById(R.id.rlActionBar);
            web.scrollTo(0, 2000);
            // Any negative translation passes; the test does not depend on how far the bar moves
            // for a 2000 pixel scroll.
            assertTrue(bar.getTranslationY() < 0);
            web.scrollTo(0, 0);
            assertEquals(0f, bar.getTranslationY(), 0f);

            // the site's cover image and the user's picture arrived
            image(main, FileManager.eImageTypes.BackgroundImage, "background_image.png", 64);
            image(main, FileManager.eImageTypes.chaynsUserImage, "userimage.jpg", 32);
            // These events make the action bar load the files just written, and settle() lets that
            // loading finish before the checks.
            EventBus.getInstance().post(new OnBackgroundImageUpdate(false));
            EventBus.getInstance().post(new OnUserImageChanged(true));
            host.settle();
            ImageView cover = main.findViewById(R.id.ivMainImageView);
            // The cover is shown through a TransitionDrawable whose last layer is the incoming
            // image; a width of 64 shows it is the background image written above.
            TransitionDrawable shown = (TransitionDrawable) cover.getDrawable();
            assertEquals(64, ((BitmapDrawable) shown.getDrawable(shown.getNumberOfLayers() - 1)).getBitmap().getWidth());
            assertEquals(View.VISIBLE, main.findViewById(R.id.chaynsProfileImage).getVisibility());
            // Once a profile picture is shown, the signed-in ID key icon is hidden.
            assertEquals(View.GONE, main.findViewById(R.id.itvChaynsIDKeyLoggedIn).getVisibility());

            // a page hides the title image and shows it again (chayns call TOGGLE_TITLE_IMAGE)
            ChaynsUIFactory ui = new ChaynsUIFactory(web.getChaynsCalls(), ChaynsUIFactory.WebviewType.MAIN_WEBVIEW);
            ui.toggleTitleImage(false);
            host.settle();
            assertEquals(View.GONE, cover.getVisibility());
            ui.toggleTitleImage(true);
            host.settle();
            assertEquals(View.VISIBLE, cover.getVisibility());
        }
    }
}
