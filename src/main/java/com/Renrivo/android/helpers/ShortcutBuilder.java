/*
 * Builds home-screen launcher shortcuts and the app's dynamic shortcut list. A tab shortcut starts
 * on a background AsyncTask, which renders a composite icon bitmap. On the main thread it then
 * either uses that bitmap or loads a remote image through Picasso, and in both cases hands off to
 * createShortcutIntent. From Android O the ShortcutManager pin request is used; older versions
 * broadcast the launcher install-shortcut intent instead. The id-based createShortcut builds a
 * deep-link intent through createIntent and getIntentUriString and pins it via
 * executeCreateShortcut. createAppFlag replaces the dynamic shortcuts with an optional QR-scanner
 * entry plus favorite tabs, whose icons come from getIcon.
 */
package com.Renrivo.android.helpers;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextPaint;
import android.widget.Toast;

import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.icons.IconManager;
import com.Renrivo.android.icons.iconify.IconDrawable;
import com.Renrivo.android.icons.iconify.Iconify;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.SlitteSplashScreenActivity;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.manager.TabManager;
import com.Renrivo.android.utils.thread.TaskExecutor;
import com.microsoft.appcenter.analytics.Analytics;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Klasse um Lauchner-Verknüpfungen zu erzeugen
 *
 */

public class ShortcutBuilder {

    /**
     * Holds the Picasso target of the latest image load. Picasso keeps only a weak reference to
     * targets, so this static field keeps it reachable until a callback fires. Each new load
     * overwrites it.
     */
    private static Target target;

    public static void createAppShortcut() {
        createShortcut(null, null, true);
    }

    public static void createShortcut(final Tab tab) {
        createShortcut(tab, null);
    }

    public static void createShortcut(final Tab tab, final String imageUrl) {
        createShortcut(tab, imageUrl, false);
    }

    private static void createShortcut(final Tab tab,
                                       final String imageUrl,
                                       final boolean onlyApp) {

        // A null tab does nothing unless an app shortcut is requested, because the tab branches
        // further on dereference it.
        if (tab != null || onlyApp) {
            TaskExecutor.executeAsyncTask(new AsyncTask<Void, Void, Bitmap>() {
                /**
                 * logik für create Tapp-Bitmap, im Hintergrund Thread mit AsyncTask.
                 *
                 */
                @Override
                protected Bitmap doInBackground(Void... params) {
                    // Runs off the main thread. App shortcuts need no rendered bitmap and pass
                    // null on to onPostExecute.
                    return !onlyApp ? createTappBitmapReverse(tab.getIcon()) : null;
                }

                @Override
                protected void onPostExecute(final Bitmap smallIcon) {
                    // With an image URL the rendered icon is ignored, and the downloaded image,
                    // scaled to the shortcut dimensions, becomes the icon. If the download fails,
                    // onBitmapFailed is empty, so no shortcut is created.
                    if (imageUrl != null) {
                        try {
                            target = new Target() {
                                @Override
                                public void onBitmapLoaded(Bitmap imagBitmap, Picasso.LoadedFrom from) {
                                    Bitmap icon = Bitmap.createScaledBitmap(imagBitmap, SlitteApp.getAppContext().getResources().getDimensionPixelSize(R.dimen.shortcut_height),
                                            SlitteApp.getAppContext().getResources().getDimensionPixelSize(R.dimen.shortcut_width), false);
                                    createShortcutIntent(icon, tab, onlyApp);
                                }

                                @Override
                                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                                }

                                @Override
                                public void onPrepareLoad(Drawable placeHolderDrawable) {
                                }
                            };
                            Picasso.get().load(imageUrl).into(target);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        createShortcutIntent(smallIcon, tab, onlyApp);
                    }
                }
            }, new Void[0]);
        }
    }

    /**
     * @param targetUri Could be null. The uri to the tobit-content that should be opened after resume the activity.
     *                  Withou any host and scheme. Only the rest of the original url.
     */
    public static void createShortcut(String siteId, Integer tappId, Uri targetUri, Bitmap icon, String name) {
        if (icon == null) {
            throw new IllegalArgumentException("Icon is required");
        }
        if (name == null || name.length() == 0) {
            throw new IllegalArgumentException("Name is required");
        }

        // The null checks above mean the method throws before any intent is built when the icon or
        // name is missing.
        Intent intent = createIntent(siteId, tappId, targetUri);

        executeCreateShortcut(SlitteApp.getAppContext(), intent, icon, name);
    }

    /**
     * @param targetUri Could be null. The uri to the tobit-content that should be opened after resume the activity.
     *                  Withou any host and scheme. Only the rest of the original url.
     */
    public static Intent createIntent(String siteId, Integer tappId, Uri targetUri) {
        Context context = SlitteApp.getAppContext();

        String uriString = getIntentUriString(siteId, tappId, targetUri);
        Uri intentUri = Uri.parse(uriString);

        // Explicit intent to the splash activity. The data URI and the extras carry the same ids,
        // and targetUri is URI-encoded in both places.
        Intent intent = new Intent(context, SlitteSplashScreenActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(intentUri);
        if (siteId != null) {
            intent.putExtra("CHAYNS_INTENT_EXTRA_SITEID", siteId);
        }
        if (tappId != null) {
            intent.putExtra("CHAYNS_INTENT_EXTRA_TAPPID", tappId);
        }
        if (targetUri != null) {
            intent.putExtra("CHAYNS_INTENT_EXTRA_TARGETURI", Uri.encode(targetUri.toString()));
        }
        return intent;
    }

    private static String getIntentUriString(String siteId, Integer tappId, Uri targetUri) {
        String chaynsSiteId = SlitteApp.getSiteID();
        String scheme = "chayns-" + chaynsSiteId;
        String host;
        if (SlitteApp.isChaynsApp()) {
            if (chaynsSiteId.equals(siteId)) {
                host = "selectTapp";
            } else {
                host = "selectLocation";
            }
        } else {
            host = "selectTapp";
        }

        ArrayList<String> keyValuePairs = new ArrayList<>();
        if (siteId != null) {
            keyValuePairs.add("siteId=" + siteId);
        }
        if (tappId != null) {
            keyValuePairs.add("tappId=" + tappId);
        }
        if (targetUri != null) {
            keyValuePairs.add("targetUri=" + Uri.encode(targetUri.toString()));
        }
        // Example: siteId "A", tappId 5 and no target give the pairs siteId=A and tappId=5, which
        // join as "&siteId=A&tappId=5". The leading '&' is then replaced by '?', giving
        // "?siteId=A&tappId=5". With no parameters the query stays empty and the URI ends at the
        // host.
        StringBuilder queryString = new StringBuilder();
        for (String pair : keyValuePairs) {
            queryString.append("&");
            queryString.append(pair);
        }
        if (queryString.length() > 0) {
            queryString.deleteCharAt(0);
            queryString.insert(0, '?');
        }

        String uriString = scheme + "://" + host + queryString.toString();
        return uriString;
    }

    /**
     * Returns true once the pin request or broadcast has been sent, without waiting for the user
     * or launcher to accept it. It returns false when there is no ShortcutManager, or when the
     * install-shortcut permission is not granted on Android M up to N_MR1.
     */
    private static boolean executeCreateShortcut(final Context context, final Intent intent, final Bitmap icon, final String name) {
        // The flags are added to the caller's intent object itself, so the Intent passed in is
        // changed.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A fresh random id on every call makes repeated requests for the same target separate
            // shortcuts rather than updates of one.
            String shortcutID = UUID.randomUUID().toString();

            ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
            if (shortcutManager == null) {
                return false;
            }

            ShortcutInfo.Builder builder = new ShortcutInfo.Builder(context, shortcutID);
            builder.setShortLabel(name);
            builder.setIcon(Icon.createWithBitmap(icon));
            builder.setIntent(intent);
            ShortcutInfo info = builder.build();

            shortcutManager.requestPinShortcut(info, null);

            Analytics.trackEvent("Create shortcut (new)");
            return true;

        } else {
            // fallback for api < 26
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (context.checkSelfPermission(Manifest.permission.INSTALL_SHORTCUT) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }

            Intent shortcutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
            shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
            shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
            shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);

            context.sendBroadcast(shortcutIntent);

            Analytics.trackEvent("Create shortcut (old)");
            return true;
        }
    }

    /**
     * A tab shortcut needs a bitmap, so a null one drops the request silently. App shortcuts use
     * the bundled icon resource instead and accept null.
     */
    private static void createShortcutIntent(Bitmap bitmap, Tab tab, boolean onlyApp) {
        if (bitmap == null && !onlyApp) {
            return;
        }

        Context context = SlitteApp.getAppContext();

        // For O-Version. Use new shortcut methode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The label defaults to the app name. A tab label loses one trailing '*', so "News*"
            // becomes "News".
            String name = context.getResources().getString(R.string.location_name);
            if (tab != null) {
                name = tab.getText();
                if (name != null && name.endsWith("*")) {
                    name = name.substring(0, name.length() - 1);
                }
            }

            ShortcutManager sm = context.getSystemService(ShortcutManager.class);
            // When pinning is unavailable, the user gets a toast and nothing is requested.
            if (sm == null || !sm.isRequestPinShortcutSupported()) {
                Toast.makeText(context, context.getString(R.string.ToastCreateShortcutNotSupported), Toast.LENGTH_SHORT).show();
                return;
            }

            // A tab whose label is null creates nothing on this path.
            if (tab != null && name != null) {
                String uri = "chayns-" + SlitteApp.getSiteID() + "://selectTapp?TappID=" + tab.getTappID();

                // The tapp id doubles as the shortcut id, so pinning the same tab again reuses
                // that id. The intent is an implicit VIEW deep link with a TappID query, not an
                // explicit activity intent.
                ShortcutInfo info = new ShortcutInfo.Builder(context, String.valueOf(tab.getTappID()))
                        .setShortLabel(name)
                        .setLongLabel(context.getResources().getString(R.string.location_name))
                        .setIcon(Icon.createWithBitmap(bitmap))
                        .setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
                        .build();

                sm.requestPinShortcut(info, null);
            } else if (onlyApp) {
                Intent appIntent = new Intent(context, SlitteSplashScreenActivity.class);
                appIntent.setAction(Intent.ACTION_MAIN);

                // The fixed id "app_shortcut" makes every app-shortcut request share one id.
                ShortcutInfo info = new ShortcutInfo.Builder(context, "app_shortcut")
                        .setShortLabel(name)
                        .setIcon(Icon.createWithResource(context, R.drawable.icon_96x96))
                        .setIntent(appIntent)
                        .build();

                sm.requestPinShortcut(info, null);
            }

        } else {
            // now for <O-Version
            Intent shortcutIntent = new Intent(context, SlitteSplashScreenActivity.class);
            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            if (!onlyApp) {
                // Before O, the tapp is passed to the splash activity as an extra rather than
                // through a deep link.
                shortcutIntent.putExtra("PREF_LAST_SELECTED_TAPP", tab.getTappID());
            }

            Intent addIntent = new Intent();
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            // check if it's an app shortcut
            if (onlyApp) {
                addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getResources().getString(R.string.location_name));
                addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(context, R.drawable.icon_96x96));
            } else {
                String name = tab.getText();
                if (name != null && name.endsWith("*")) {
                    name = name.substring(0, name.length() - 1);
                }
                addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
                addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, bitmap);
            }
            addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            context.sendBroadcast(addIntent);

            // The confirmation toast is skipped for app shortcuts and on devices whose
            // manufacturer string contains "samsung" or "sony", case-insensitively.
            if (!onlyApp && !Build.MANUFACTURER.toLowerCase().contains("samsung") && !Build.MANUFACTURER.toLowerCase().contains("sony")) {
                Toast.makeText(context, String.format(context.getString(R.string.ToastCreateShortcut), tab.getText()), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * methode um Tapp-Bitmap mit integration von push, tapp-icon und transparence mit einem Farbroller zu erzeugen
     *
     */
    @SuppressWarnings("deprecation")
    private static Bitmap createTappBitmapReverse(String iconString) {
        // Composes a shortcut-sized ARGB bitmap in this order: a rectangle in the getColor(0.28f)
        // color, the tapp glyph at a margin, a circle in the full color, and the push image tinted
        // white on top. Any exception is printed and bmp is returned as drawn so far. It can be
        // partly drawn, or null if the first allocation failed.
        Bitmap bmp = null;
        try {
            Resources res = SlitteApp.getAppContext().getResources();
            bmp = Bitmap.createBitmap(res.getDimensionPixelSize(R.dimen.shortcut_height), res.getDimensionPixelSize(R.dimen.shortcut_width), Bitmap.Config.ARGB_8888);
            /* decode push*/
            Bitmap push = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, SlitteApp.getAppContext().getResources().getInteger(R.integer.icontransparence) == 1 ? R.drawable.push : R.drawable.push_chayns), res.getDimensionPixelSize(R.dimen.app_icon_height_reverse), res.getDimensionPixelSize(R.dimen.app_icon_width_reverse), false);

            /* create new icon with paper paint */
            final Iconify.IconValue iconValue = IconManager.getINSTANCE().getFontAwesomeIconName(iconString);
            Drawable d = new IconDrawable(SlitteApp.getAppContext(), iconValue) {
                @Override
                public void draw(Canvas c) {
                    TextPaint p = new TextPaint();
                    p.setTypeface(Iconify.getTypeface(SlitteApp.getAppContext(), iconValue != null ? iconValue.formattedName() : null));
                    p.setStyle(Paint.Style.FILL_AND_STROKE);
                    p.setTextAlign(Paint.Align.CENTER);
                    p.setUnderlineText(false);
                    p.setColor(ColorManager.getINSTANCE().getColor(1.0f));
                    p.setAntiAlias(true);
                    // The glyph text size is 75% of the drawable's bounds height.
                    p.setTextSize(getBounds().height() * 0.75f);

                    Rect bounds = new Rect();
                    String text = iconValue != null ? String.valueOf(iconValue.character()) : "";
                    p.getTextBounds(text, 0, text.length(), bounds);
                    if (bounds.bottom != 0) {
                        float x = getBounds().width() / 2f;
                        // Centers the glyph from its measured bounds. Example: a 40 px tall
                        // drawable, glyph height 30 and bounds.bottom 2 give baseline y =
                        // (40-30)/2 + 30 - 2 = 33.
                        float y = (getBounds().height() - bounds.height()) / 2f + bounds.height() - bounds.bottom;
                        c.drawText(text, x, y, p);
                    } else {
                        // When the glyph has no part below the baseline, or the text is empty, the
                        // code falls back to centering on the canvas size.
                        int y = (c.getHeight() + bounds.height()) / 2;
                        c.drawText(text, c.getWidth() / 2, y, p);
                    }
                }
            }.sizeRes(R.dimen.tapp_font_awesome_size_reverse);

            /* tapp color filter */
            PorterDuffColorFilter filter = new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            Drawable tappIconDrawable = d.getCurrent();
            /* decode tapp icon */
            Bitmap tappIcon = Bitmap.createBitmap(res.getDimensionPixelSize(R.dimen.tapp_icon_width_reverse), res.getDimensionPixelSize(R.dimen.tapp_icon_height_reverse), Bitmap.Config.ARGB_8888);
            // The glyph is rendered into its own bitmap first, so it can be placed at dummy_margin
            // on the main canvas below.
            tappIconDrawable.draw(new Canvas(tappIcon));

            /* canvas zum zeichnen */
            Canvas canvas = new Canvas(bmp);
            /* paint */
            Paint p = new Paint();
            /* canvas paint rect für hintergrund farbe und transparence */
            p.setColor(ColorManager.getINSTANCE().getColor(0.28f));
            /* bemaltes rechteck auf bitmap drauf zeichnen */
            canvas.drawRect(new Rect(0, 0, res.getDimensionPixelSize(R.dimen.tapp_icon_height_reverse2), res.getDimensionPixelSize(R.dimen.tapp_icon_width_reverse2)), p);
            /* bitmap dummy für tapp icon auf canvas zeichnen */
            canvas.drawBitmap(tappIcon, res.getDimensionPixelSize(R.dimen.dummy_margin), res.getDimensionPixelSize(R.dimen.dummy_margin), null);
            /* kreis für push, margin */
            Rect r = new Rect(res.getDimensionPixelSize(R.dimen.container_top), res.getDimensionPixelSize(R.dimen.container_left), res.getDimensionPixelSize(R.dimen.container_right), res.getDimensionPixelSize(R.dimen.container_bottom));
            /* map für kreis */
            RectF rf = new RectF(r);
            /* paint für kreis */
            p = new Paint();
            p.setColor(ColorManager.getINSTANCE().getColor(1.0f));
            p.setAntiAlias(true);
            /* kreis auf canvas for push */
            canvas.drawOval(rf, p);
            /* paint für push (transparence) */
            p = new Paint();
            // SRC_ATOP with white repaints every visible pixel of the push image white while
            // keeping its alpha.
            p.setColorFilter(filter);
            /* push auf canvas mit paint (transparence) */
            canvas.drawBitmap(push, res.getDimensionPixelSize(R.dimen.tapp_icon_position_left), res.getDimensionPixelSize(R.dimen.tapp_icon_position_top), p);

            /* bitmap recycle.. */
            push.recycle();
            // The intermediate bitmaps are released after they have been drawn onto bmp. Only bmp
            // leaves this method.
            tappIcon.recycle();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bmp;
    }

    /**
     * Erstellt die Shortcuts im AppFlag mit den übergebenen Tapps.
     */
    public static void createAppFlag() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) { // Diese Methode wird erst ab Android 7.1 verwendet
            return;
        }

        Context context = SlitteApp.getAppContext();

        // Without a ShortcutManager the existing dynamic shortcuts are left untouched.
        ShortcutManager sm = context.getSystemService(ShortcutManager.class);
        if (sm == null) {
            return;
        }

        // Was bisher da war wieder löschen
        sm.removeAllDynamicShortcuts();

        // Favoriten auslesen
        ArrayList<Tab> tabs = TabManager.getINSTANCE().getFavoriteTapps();
        // All dynamic shortcuts were removed before this point, so having no favorites leaves the
        // list empty.
        if (tabs == null || tabs.size() <= 0) {
            return;
        }

        String siteID = SlitteApp.getSiteID();
        String uri;

        ArrayList<ShortcutInfo> shortcuts = new ArrayList<>();

        // BottomNavigation-Tapps auslesen um diese zu filtern
        ArrayList<Tab> navigationTapps = null;
        // In this variant, navigationTapps acts as an allow-list: a favorite is kept only if its
        // tapp id appears in the bottom navigation or the more view.
        if (SlitteApp.isChaynsApp()) {
            navigationTapps = new ArrayList<>();
            navigationTapps.addAll(SlitteApp.getMyChaynsBottomNavcgationTapps(null));
            navigationTapps.addAll(SlitteApp.getMyChaynsMoreViewTapps());
        }

        // QR-Scanner-Shortcut erzeugen
        ShortcutInfo qrScannerShortcut = generateQrShortcutInfo(context, siteID);
        if (qrScannerShortcut != null) {
            shortcuts.add(qrScannerShortcut);
        }

        for (int i = 0; i < tabs.size(); i++) {

            // The limit also counts the QR shortcut. For example, with a QR entry and a maximum of
            // 4, at most 3 tabs are added. Without a QR entry the next check stops at 3 shortcuts,
            // whatever the maximum is.
            if (shortcuts.size() >= sm.getMaxShortcutCountPerActivity()) {
                break;
            }

            // Ohne QR-Scanner max. 3 Shortcuts
            if (qrScannerShortcut == null && shortcuts.size() == 3) {
                break;
            }

            Tab tab = tabs.get(i);

            // Unbekannte Tapps nicht verwenden
            if (tab == null) {
                continue;
            }

            // Ausgewählten Tapp nicht verwenden
            if (tab.getTappID() == SlitteActivity.firstTappId) {
                continue;
            }

            if (navigationTapps != null) {
                boolean isNavigationTapp = false;
                for (Tab t : navigationTapps) {
                    if (t != null && t.getTappID() == tab.getTappID()) {
                        isNavigationTapp = true;
                        break;
                    }
                }
                if (!isNavigationTapp) {
                    continue;
                }
            }

            String name = tab.getText();

            Bitmap appIcon = getIcon(context, IconManager.getINSTANCE().getFontAwesomeIconName(tab.getIcon()));
            // Tabs whose icon name cannot be resolved get null from getIcon and are skipped.
            if (appIcon != null) {
                String id = String.valueOf(tabs.get(i).getTappID());
                uri = "chayns-" + siteID + "://selectTapp?TappID=" + id;

                shortcuts.add(new ShortcutInfo.Builder(context, id)
                        .setShortLabel(name)
                        .setLongLabel(name)
                        .setIcon(Icon.createWithBitmap(appIcon))
                        .setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
                        .build());
            }
        }

        if (shortcuts.size() <= 0) {
            return;
        }

        // Replaces the whole dynamic set in one call, so the order of the list is the order of the
        // shortcuts.
        sm.setDynamicShortcuts(shortcuts);
    }

    /**
     * Returns null outside the isChaynsApp variant. It also returns null when building throws, in
     * which case only the tabs are published.
     */
    private static ShortcutInfo generateQrShortcutInfo(final Context context, final String siteId) {
        if (!SlitteApp.isChaynsApp()) {
            return null;
        }

        try {
            final Bitmap appIcon = getIcon(context, Iconify.IconValue.ts_chayns_scan);
            return new ShortcutInfo.Builder(context, "sc_scan_qr")
                    .setShortLabel(context.getString(R.string.shortcut_lable_short_qr_scanner))
                    .setLongLabel(context.getString(R.string.shortcut_lable_long_qr_scanner))
                    .setIcon(Icon.createWithBitmap(appIcon))
                    .setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("chayns-" + siteId + "://selectTapp?tappAction=scan_qr")))
                    .build();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Renders the icon at the shortcut icon width in the full theme color. It then redraws it at
     * half size in the center of a transparent bitmap of the same size, which leaves padding
     * around it. Example: a 96x96 render gives midWidth 48 and midX 24, so the destination
     * rectangle is (24,24,72,72). A null icon returns null.
     */
    public static Bitmap getIcon(final Context context, final Iconify.IconValue icon) {
        if (icon == null) {
            return null;
        }

        Bitmap bm = IconManager.getINSTANCE().getBitmap(context, icon, R.dimen.shortcut_icon_width, ColorManager.getINSTANCE().getColor((float) 1.0));

        float wholeWidth = bm.getWidth();
        float wholeHeight = bm.getHeight();
        float midWidth = wholeWidth * 0.5f;
        float midHeight = wholeHeight * 0.5f;
        float midX = (wholeWidth - midWidth) / 2;
        float midY = (wholeHeight - midHeight) / 2;

        final Bitmap dest =
                Bitmap.createBitmap((int) wholeWidth, (int) wholeHeight, bm.getConfig());

        Canvas canvas = new Canvas(dest);
        Rect src = new Rect(0, 0, (int) wholeWidth, (int) wholeHeight);
        Rect dst = new Rect((int) midX, (int) midY, (int) (midX + midWidth), (int) (midY + midHeight));
        canvas.drawBitmap(bm, src, dst, null);

        return dest;
    }

}
