/*
 * Starts the main activity against the stub backend and acts as the page through the web view's
 * call handler to have two shortcuts pinned. For each it checks the id, label and intent. The tapp
 * shortcut is checked by resolving its intent; the site shortcut is checked by its explicit
 * component, data, extra and flags.
 */
package com.Renrivo.android.helpers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import com.Renrivo.android.slitte.AppHost;
import com.Renrivo.android.slitte.AppReset;
import com.Renrivo.android.slitte.SlitteSplashScreenActivity;
import com.Renrivo.android.slitte.web.ChaynsWebView;
import com.Renrivo.android.slitte.web.call.ChaynsUIActionFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


import stubs.server.BackendServer;

/** Launcher shortcuts a page asks for: to its own tapp, or to a site and tapp with a target; both open the app there. */
@RunWith(RobolectricTestRunner.class)
public class LauncherShortcutsTest {

    @Rule
    public final AppReset reset = new AppReset();

    @Test
    public void tappAndSiteShortcutsArePinnedWithTheIntentsThatSelectTheirTapp() throws Exception {
        try (BackendServer server = BackendServer.start()) {
            AppHost host = new AppHost();
            Activity main = host.startMain();
            ChaynsWebView web = (ChaynsWebView) AppHost.webView(main.getWindow().getDecorView());
            // Calls made through this factory reach the app just as the page's own calls would.
            ChaynsUIActionFactory page = new ChaynsUIActionFactory(web.getChaynsCalls());
            ShortcutManager launcher = main.getSystemService(ShortcutManager.class);

            // the page's own tapp, under a short name
            page.createTappShortcut("Latest", null);
            // Lets the pinning finish, so the list then holds only this shortcut, at index 0.
            host.settle();
            ShortcutInfo tapp = launcher.getPinnedShortcuts().get(0);
            assertEquals("1", tapp.getId());
            assertEquals("Latest", tapp.getShortLabel().toString());
            Intent open = tapp.getIntent();
            assertEquals("chayns-77890-12345://selectTapp?TappID=1", open.getDataString());
            // Resolving the intent shows it leads to the splash screen, which is where the
            // shortcut opens the app.
            assertEquals(SlitteSplashScreenActivity.class.getName(),
                    main.getPackageManager().resolveActivity(open, 0).activityInfo.name);

            // a tapp of the site with a target in it (the app's default icon)
            page.createShortcut("77890-12345", 20, "/chat?room=5", "Room 5", null);
            // There is no settle here; the second shortcut is read right away.
            open = launcher.getPinnedShortcuts().stream() // (the launcher's list has no order)
                    .filter(shortcut -> "Room 5".contentEquals(shortcut.getShortLabel())).findFirst().orElseThrow().getIntent();
            assertEquals(SlitteSplashScreenActivity.class.getName(), open.getComponent().getClassName());
            // The target is percent-encoded, so "/chat?room=5" becomes %2Fchat%3Froom%3D5.
            assertEquals("chayns-77890-12345://selectTapp?siteId=77890-12345&tappId=20&targetUri=%2Fchat%3Froom%3D5", open.getDataString());
            assertEquals(20, open.getIntExtra("CHAYNS_INTENT_EXTRA_TAPPID", 0));
            // Exactly these two flags are set and no others.
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, open.getFlags());
        }
    }
}
