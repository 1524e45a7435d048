/*
 * Turns UI action requests from a web view's script bridge into Android navigation. It posts
 * selection events on the app EventBus, starts activities (web pages, image slider, video,
 * settings), opens custom tabs, builds home-screen shortcuts and keeps sub-tapps in
 * SubTappManager. Each action reaches the current activity and tab through the IChaynsWebView
 * passed to the constructor, and many branches depend on which activity class hosts that web view.
 * openInternalURL registers a close callback on the web view before it starts the child activity
 * for result with INTERNAL_URL_CLOSE_RESULT. createShortcut tries icons in order: decoded base64,
 * an icon URL from push data loaded with Picasso, then the bundled app icon.
 */
package com.Renrivo.android.slitte.web.call;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import androidx.browser.customtabs.CustomTabsIntent;

import com.Renrivo.android.chayns.api.models.LayoutOptions;
import com.Renrivo.android.chayns.calls.action.general.CloseInternalURLCall;
import com.Renrivo.android.chayns.calls.action.general.ShowInternalURL;
import com.Renrivo.android.chayns.calls.action.general.ShowPictureCall;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.chayns.calls.data.Tapp;
import com.Renrivo.android.chayns.calls.factories.UiActionFactory;
import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.helpers.ShortcutBuilder;
import com.Renrivo.android.helpers.SlitteURLHelper;
import com.Renrivo.android.slitte.BaseFragmentActivity;
import com.Renrivo.android.slitte.ExclusiveActivity;
import com.Renrivo.android.slitte.FullScreenVideoActivity;
import com.Renrivo.android.slitte.Globals;
import com.Renrivo.android.slitte.ImageSliderActivity;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.SlittePreferenceActivity;
import com.Renrivo.android.slitte.WebActivity;
import com.Renrivo.android.slitte.data.model.MyChaynsPushData;
import com.Renrivo.android.slitte.data.model.SliderImage;
import com.Renrivo.android.slitte.data.model.SubTapp;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.events.OnSelectAlbumEvent;
import com.Renrivo.android.slitte.events.OnSelectTapEvent;
import com.Renrivo.android.slitte.events.OnShowMyChaynsPushNotification;
import com.Renrivo.android.slitte.manager.BlePersonFinderManager;
import com.Renrivo.android.slitte.manager.BluetoothManager;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.manager.MyChaynsPushManager;
import com.Renrivo.android.slitte.manager.PermissionManager;
import com.Renrivo.android.slitte.manager.SubTappManager;
import com.Renrivo.android.slitte.manager.TabManager;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback;
import com.Renrivo.android.slitte.web.IChaynsWebView;
import com.Renrivo.android.slitte.web.SimpleWebActivity;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

public class ChaynsUIActionFactory implements UiActionFactory {
    /**
     * Source of the activity and tab for every action; set once by the constructor.
     */
    private IChaynsWebView webView;
    /**
     * Replaced by each openExternalUrl call that has a site id, and read only there to feed
     * createChaynsSiteView.
     */
    private Bundle args;
    /**
     * Request code for startActivityForResult in openInternalURL, so the host's onActivityResult
     * can tell this result apart from others.
     */
    public static int INTERNAL_URL_CLOSE_RESULT = 6347;

    public ChaynsUIActionFactory(IChaynsWebView webView) {
        this.webView = webView;
    }

    @Override
    public void selectAlbumById(long albumId) {
        // The numeric id goes out as its decimal string, e.g. 42 becomes "42", so listeners get
        // the same event type as selectAlbumByName.
        EventBus.getInstance().post(new OnSelectAlbumEvent(albumId + ""));
    }

    @Override
    public void selectAlbumByName(String albumName) {
        EventBus.getInstance().post(new OnSelectAlbumEvent(albumName));
    }

    @Override
    public void selectTappById(int tappId, final String params) {
        // Outside the main activity, an independent sub-tapp opens in its own WebActivity and the
        // method returns; a missing or non-independent sub-tapp falls through to the routing
        // below.
        if(!(webView.getActivity() instanceof SlitteActivity)) {
            SubTapp subTapp= SubTappManager.getINSTANCE().getSubTapp(tappId);
            if(subTapp != null && subTapp.isIndependent()){
                Intent intent=new Intent(webView.getActivity(),WebActivity.class);
                intent.putExtra("INTENT_EXTRA_TAPP", subTapp);
                webView.getActivity().startActivity(intent);
                return;
            }
        }

        // If an ExclusiveActivity hosts the web view and the current tab uses the exclusive view
        // mode, that screen is finished; finish does not stop this method, so selection still
        // continues below.
        if (webView.getActivity() instanceof ExclusiveActivity) {
            Integer currentTappID = TabManager.getINSTANCE().getCurrentTappId();
            Tab currentTapp = TabManager.getINSTANCE().getTapp(currentTappID);

            ExclusiveActivity exclusiveActivity = (ExclusiveActivity)webView.getActivity();
            if (currentTapp != null && currentTapp.getLayoutOptions().getViewMode() == LayoutOptions.ViewModes.EXCLUSIVE)
                exclusiveActivity.finish();
        }

        // One fixed tapp id is handled directly in the main activity: it needs Lollipop or newer,
        // Bluetooth switched on and the location permission, and then its page opens in a
        // WebActivity instead of going through the select event.
        if (webView.getActivity() instanceof SlitteActivity && tappId == 412464) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // With Bluetooth off the call only asks to enable it and opens nothing, so the
                // caller has to select the tapp again afterwards.
                if(!BluetoothManager.getInstance().isBluetoothEnabled())
                    BluetoothManager.getInstance().enableBluetooth(webView.getActivity());
                else {
                    PermissionManager.checkPermission(webView.getActivity(), PermissionManager.PERMISSIONS.LOCATION, new IValueCallback<Boolean>() {
                        @Override
                        public void callback(Boolean value) {
                            if (value) {
                                Tab tab = TabManager.getINSTANCE().getTapp(412464);
                                if (tab != null) {
                                    // In the main app, with the bluetooth preference on (its
                                    // default is true), the running BLE person finder is stopped
                                    // before the page opens.
                                    if(SlitteApp.isChaynsApp() && Preferences.getPreference(SlitteApp.getAppContext(), "PREF_ENABLE_BLUETOOTH",true))
                                        BlePersonFinderManager.get(webView.getActivity()).stopBle();

                                    // params is appended after an ampersand to the URL from
                                    // replaceURLParams, e.g. params "a=1" yields "...&a=1"; null
                                    // params leave the URL unchanged.
                                    String url = SlitteURLHelper.replaceURLParams(tab.getUrl());
                                    if (params != null) url += "&" + params;
                                    Intent intent = new Intent(webView.getActivity(), WebActivity.class);
                                    intent.putExtra("INTENT_EXTRA_URL_EXTERN", url);
                                    intent.putExtra("INTENT_EXTRA_TITLE", "");
                                    webView.getActivity().startActivity(intent);
                                    webView.getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
                                }
                            }
                        }
                    });
                }
            } else {
                // Below Lollipop only this dialog is shown; its single button merely dismisses it.
                new AlertDialog.Builder(webView.getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                        .setTitle(SlitteApp.getAppContext().getString(R.string.STR_NO_BLE_DIALOG_TITLE))
                        .setMessage(SlitteApp.getAppContext().getString(R.string.STR_NO_BLE_DIALOG_CONTENT))
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();

            }
        } else {
            // All other cases, including the main activity with any other tapp id, are resolved by
            // the listeners of OnSelectTapEvent.
            EventBus.getInstance().post(new OnSelectTapEvent(tappId, params, OnSelectTapEvent.TapEventType.TAPPID, false));
        }
    }

    /**
     * Name, show name and position lookups differ only in the TapEventType carried by the event
     * (NAME, TEXT, POSITION); matching happens in the listener.
     */
    @Override
    public void selectTappByName(String tappName, String params) {
        EventBus.getInstance().post(new OnSelectTapEvent(tappName, params, OnSelectTapEvent.TapEventType.NAME));
    }

    @Override
    public void selectTappByShowName(String showName, String params) {
        EventBus.getInstance().post(new OnSelectTapEvent(showName, params, OnSelectTapEvent.TapEventType.TEXT));
    }

    @Override
    public void selectTappByPositition(int position, String params) {
        EventBus.getInstance().post(new OnSelectTapEvent(position, params, OnSelectTapEvent.TapEventType.POSITION, false));
    }

    @Override
    public void refreshView(int position, boolean force) {
    }

    @Override
    public void showImageViewer(int startIndex, ArrayList<String> pictures, ArrayList<ShowPictureCall.PictureItem> extendedPictures) {
        ArrayList<SliderImage> sliderImages = new ArrayList<>();

        // Extended pictures win whenever the list is non-empty; an item is kept if it has a URL or
        // a data URL.
        if (extendedPictures != null && extendedPictures.size() > 0) {
            for (ShowPictureCall.PictureItem pictureItem : extendedPictures) {
                if (!TextUtils.isEmpty(pictureItem.getUrl()) || !TextUtils.isEmpty(pictureItem.getDataUrl())) {
                    sliderImages.add(new SliderImage(pictureItem.getUrl(), pictureItem.getDescription(), pictureItem.getTitle(), pictureItem.getDataUrl()));
                }
            }
        } else if (pictures != null && pictures.size() > 0) {
            // Plain strings fill only the data-URL slot, with no URL, description or title; null
            // entries are skipped.
            for (String picture : pictures) {
                if (picture != null)
                    sliderImages.add(new SliderImage(null, null, null, picture));
            }
        }

        // If filtering leaves no image, nothing opens; startIndex is passed unchanged and not
        // clamped to the list size.
        if (sliderImages.size() > 0) {
            Intent intent = new Intent(webView.getActivity(), ImageSliderActivity.class);
            intent.putParcelableArrayListExtra("images", sliderImages);
            intent.putExtra("startIndex", startIndex);
            webView.getActivity().startActivity(intent);
        }
    }

    @Override
    public void closeCurrentView(CloseInternalURLCall.CloseInternalURLCallData data) {
        // The call data is stored on the activity via setChaynsCallResultData; the screen closes
        // only when it was started with INTENT_EXTRA_URL_EXTERN, as openInternalURL does.
        if (webView.getActivity() instanceof BaseFragmentActivity) {
            ((BaseFragmentActivity)webView.getActivity()).setChaynsCallResultData(data);

            if (webView.getActivity().getIntent().hasExtra("INTENT_EXTRA_URL_EXTERN"))
                webView.getActivity().finish();
        }
    }

    @Override
    public void removeSubTapp(int tappId) {
        // The sub-tapp is removed in every case, but the screen closes only if it is a WebActivity
        // whose current tab is that same tapp.
        SubTappManager.getINSTANCE().removeSubTapp(tappId);
        if(webView.getTab().getTappID() == tappId && webView.getActivity() instanceof WebActivity)
            webView.getActivity().finish();

    }

    @Override
    public void closeCurrentView() {
        // Only standalone web screens close; in the main activity this call does nothing.
        if (webView.getActivity() instanceof WebActivity || webView.getActivity() instanceof SimpleWebActivity)
            webView.getActivity().finish();
    }

    @Override
    public void createOrUpdateSubTapp(Tapp appInfo) {
        SubTapp subTapp = new SubTapp(appInfo);
        // A sub-tapp created outside the main activity is marked independent, which is the flag
        // selectTappById checks to open it in its own WebActivity.
        subTapp.setIndependent(!(webView.getActivity() instanceof SlitteActivity));
        subTapp.setParentTappID(webView.getTab().getTappID());
        // Type is fixed to URL and the name comes from the id, e.g. id 7 gives "SubTapp7"; the
        // parent is the web view's current tab.
        subTapp.setType(com.Renrivo.android.chayns.api.models.Tapp.TAPP_TYPE.URL.getValue());
        subTapp.setName("SubTapp" + subTapp.getTappID());
        SubTappManager.getINSTANCE().addSubTapp(subTapp);
    }

    @Override
    public void createTappShortcut(String shortName, String params) {
        // Only in the main activity; a null or blank shortName keeps the tab's current text for
        // the shortcut.
        if (webView.getActivity() instanceof SlitteActivity) {
            Tab t = webView.getTab();

            if (shortName != null && shortName.trim().length() > 0)
                t.setText(shortName);

            ShortcutBuilder.createShortcut(t, params);
        }
    }

    @Override
    public void createShortcut(String siteID, Integer TappID, String urlString, String name, String base64Icon) {
        // Fall back to the app's own site id when the given one is not a site id
        Pattern sitePattern = Pattern.compile("\\d{5}-\\d{5}");

        // null is turned into an empty string so the pattern check below replaces it with the
        // app's site id.
        if(siteID == null)
            siteID = "";

        // e.g. "12345-67890" is kept, while "12345" or "abc" is replaced by the app's own site id.
        if(!sitePattern.matcher(siteID).matches())
            siteID = SlitteApp.getSiteID();

        // Outside the chayns app the app's own site id is always used
        if(!SlitteApp.isChaynsApp())
            siteID = SlitteApp.getSiteID();

        Uri intentUrl       = null;
        String shortcutName = name;

        // An empty or null URL leaves the shortcut without an intent URI; an empty name falls back
        // to the app name.
        if (urlString != null && urlString.length() > 0)
            intentUrl = Uri.parse(urlString);

        if (name == null || name.length() == 0)
            shortcutName = SlitteApp.getAppName();

        Bitmap icon         = null;

        // Check if the icon is base64
        if (base64Icon != null && (base64Icon.length() % 4) == 0) {
            byte[] data = Base64.decode(base64Icon, Base64.DEFAULT);
            icon = BitmapFactory.decodeByteArray(data, 0, data.length);
        }

        if (icon != null) {
            // create shortcut with icon
            ShortcutBuilder.createShortcut(siteID, TappID, intentUrl, icon, shortcutName);
        } else {
            String iconUrl = null;

            // The icon URL is looked up with the site id after the replacements above.
            MyChaynsPushData data = MyChaynsPushManager.getINSTANCE().getMyChaynsPushData(siteID);

            if (data != null) {
                iconUrl = data.getIconUrl();
            }

            // Without an icon URL the bundled icon is drawn into a bitmap and the shortcut is
            // created at once.
            if (iconUrl == null) {
                // create shortcut with the default app icon
                icon = drawableToBitmap(SlitteApp.getAppContext().getResources().getDrawable(R.drawable.icon_144));
                ShortcutBuilder.createShortcut(siteID, TappID, intentUrl, icon, shortcutName);
            } else {
                final String fSiteID = siteID;
                final Integer fTappId = TappID;
                final Uri fUri = intentUrl;
                final String fName = shortcutName;

                // Only a successful load creates the shortcut; the failure and prepare callbacks
                // do nothing.
                Target target = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap loadedBitmap, Picasso.LoadedFrom from) {
                        ShortcutBuilder.createShortcut(fSiteID, fTappId, fUri, loadedBitmap, fName);
                    }

                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {}

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {}
                };

                final String finalIconUrl = iconUrl;
                // Picasso's into must run on the main thread, so the load is posted to the main
                // looper and this method returns before the shortcut exists.
                new Handler(Looper.getMainLooper()).post(() -> {
                    // create shortcut with icon
                    Picasso.get().load(finalIconUrl).into(target);
                });
            }
        }
    }

    /**
     * A BitmapDrawable hands back its own bitmap; any other drawable is painted onto a new
     * ARGB_8888 bitmap of its intrinsic size.
     */
    private static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }

        Bitmap bitmap;
        // Drawables without an intrinsic size, such as a color drawable reporting -1, get a 1x1
        // bitmap so createBitmap is never given a zero or negative size.
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(
                    drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight(),
                    Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        // Bounds are set to the whole canvas because a drawable with empty bounds draws nothing.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    /**
     * True only for https URLs whose host equals the fixed domain or ends with a dot followed by
     * it; the dot makes a host that merely ends in the same letters fail.
     */
    private static boolean isAuthHost(Uri uri) {
        String host = uri.getHost();
        if (host == null || !"https".equalsIgnoreCase(uri.getScheme()))
            return false;
        host = host.toLowerCase(Locale.ROOT);
        return host.equals("chayns.net") || host.endsWith(".chayns.net");
    }

    @Override
    public void openExternalUrl(String url) {
        // A null URL does nothing; tel opens the dialer with the number filled in but does not
        // place a call, mailto builds a send intent, and anything else opens in a custom tab.
        if (url != null) {
            if (url.startsWith("tel:")) {
                Intent it = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                webView.getActivity().startActivity(it);
            } else if (url.startsWith("mailto:")) {
                MailTo mt = MailTo.parse(url);
                Intent it = new Intent(android.content.Intent.ACTION_SEND);
                it.setType("text/plain");

                // Comma-separated to and cc fields become arrays, e.g. two recipients give a
                // two-element array; missing fields become an empty array or empty string.
                it.putExtra(android.content.Intent.EXTRA_EMAIL, mt.getTo() == null ? new String[]{} : mt.getTo().split(","));
                it.putExtra(android.content.Intent.EXTRA_CC, mt.getCc() == null ? new String[]{} : mt.getCc().split(","));
                it.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject() == null ? "" : mt.getSubject());
                it.putExtra(Intent.EXTRA_TEXT, mt.getBody() != null ? mt.getBody() : "");
                webView.getActivity().startActivity(it);
            } else {
                // The tab gets the app toolbar color, a back-arrow close icon, the page title, a
                // share item and a URL bar that hides on scroll.
                CustomTabsIntent.Builder builder  = new CustomTabsIntent.Builder(null);
                builder.setToolbarColor(ColorManager.getINSTANCE().getToolbar());

                builder.setCloseButtonIcon(BitmapFactory.decodeResource(webView.getActivity().getResources(), R.drawable.ic_arrow_back));
                builder.setShowTitle(true);
                builder.addDefaultShareMenuItem();
                builder.enableUrlBarHiding();
                CustomTabsIntent customTabsIntent = builder.build();

                // The intent is pinned to one fixed browser package.
                customTabsIntent.intent.setPackage("com.android.chrome");

                Bundle headers = new Bundle();
                // The bearer header bundle is attached only when a web token exists and isAuthHost
                // accepts the URL, so other hosts never get the token.
                if (LoginManager.getInstance().getWebToken() != null && isAuthHost(Uri.parse(url))) {
                    headers.putString("Authorization", "Bearer " + LoginManager.getInstance().getWebToken());
                    customTabsIntent.intent.putExtra("com.android.browser.headers", headers);
                }

                customTabsIntent.launchUrl(webView.getActivity(), Uri.parse(url));
            }
        }
    }

    @Override
    public void openExternalUrl(String siteId, String mainColor, int colorMode, String tappIdUrl, String title, boolean noPushNotification, boolean login, String additionalParam) {
        // A null siteId does nothing; from a WebActivity that screen and any open preference
        // activity are closed first.
        if (siteId != null) {
            if (webView.getActivity() instanceof WebActivity) {
                webView.getActivity().finish();

                        if(SlittePreferenceActivity.getPrefActivity() != null)
                    SlittePreferenceActivity.getPrefActivity().finish();
            }

            // The URL is a fixed base plus siteId plus tappIdUrl when given, and a given tappIdUrl
            // also sets forceSelectLocation.
            String url = "https://chayns.net/" + siteId;

            boolean forceSelectLocation = false;
            if (tappIdUrl != null) {
                url += tappIdUrl;
                forceSelectLocation = true;
            }

            if (title == null)
                title = SlitteApp.getAppContext().getString(R.string.location_name);

            // A color without "#" gets one prefixed, e.g. "ff0000" becomes "#ff0000"; null stays
            // null.
            if (mainColor != null && !mainColor.contains("#"))
                mainColor = "#" + mainColor;

            if (additionalParam != null) {
                if (additionalParam.length() > 0) {

                    // One leading "?" and then one leading "&" are stripped, e.g. "?&a=1" becomes
                    // "a=1".
                    if (additionalParam.startsWith("?"))
                        additionalParam = additionalParam.substring(1, additionalParam.length());

                    if (additionalParam.startsWith("&"))
                        additionalParam = additionalParam.substring(1, additionalParam.length());
                }

                // The separator depends on whether the URL already has a query: "a=1" with no
                // tappIdUrl gives "...siteId?a=1", while a tappIdUrl of "/x?y=2" gives
                // "...siteId/x?y=2&a=1".
                if (url.contains("?"))
                    url += "&" + additionalParam;
                else
                    url += "?" + additionalParam;
            }

            // The bundle holds the full URL plus the raw tappIdUrl and the cleaned
            // additionalParam; colorMode is stored as a string.
            args = new Bundle();
            args.putString("INTENT_EXTRA_URL_EXTERN", url);
            args.putString("INTENT_EXTRA_TITLE", title);
            args.putString("INTENT_MAIN_COLOR", mainColor);
            args.putString("INTENT_COLOR_MODE", String.valueOf(colorMode));
            args.putString("INTENT_SITEID", siteId);
            args.putBoolean("INTENT_NOPUSHNOTIFICATION", noPushNotification);
            args.putBoolean("INTENT_LOGIN", login);

            args.putString("TAPP_ID_URL", tappIdUrl);
            args.putString("TAPP_ADDITIONAL_PARAM", additionalParam);
            args.putBoolean("BUNDLE_FORCE_SELECT_LOCATION", forceSelectLocation);

            // Without a live main activity instance the bundle is built but nothing opens.
            if (SlitteActivity.getInstance() != null) SlitteActivity.getInstance().createChaynsSiteView(args);
        }
    }

    @Override
    public void openInternalURL(String url, final String title, boolean showHeader, ShowInternalURL.TYPE type, ShowInternalURL.ANIMATION animation, final Callback<String> callback, boolean isDarkMode, boolean isFullscreen, boolean shouldSendAuth) {
        Intent intent = null;
        // Only the WEB type yields an intent, and isFullscreen replaces it whatever the type,
        // choosing SimpleWebActivity over WebActivity when there is no header; any other case
        // opens nothing and registers no callback.
        switch (type) {
            case WEB: {
                intent = new Intent(webView.getActivity(), showHeader ? ExclusiveActivity.class : WebActivity.class);
                break;
            }
        }

        if (isFullscreen)
            intent = new Intent(webView.getActivity(), showHeader ? ExclusiveActivity.class : SimpleWebActivity.class);

        if (intent != null) {
            intent.putExtra("INTENT_EXTRA_URL_EXTERN", url);
            intent.putExtra("INTENT_EXTRA_TITLE", title == null ? SlitteApp.getAppContext().getString(R.string.location_name) : title);
            if (webView.getTab() != null)
                intent.putExtra("INTENT_EXTRA_ICON", webView.getTab().getIcon());

            // isDarkMode travels under the bottom-margin key and isFullscreen under
            // INTENT_EXTRA_CHAYNS, not under keys matching the parameter names.
            intent.putExtra("INTENT_EXTRA_BOTTOM_MARGIN", isDarkMode);
            intent.putExtra("INTENT_EXTRA_CHAYNS", isFullscreen);
            intent.putExtra("INTENT_EXTRA_SEND_AUTH", shouldSendAuth);

            // The close callback is registered before the child starts, so the value reported
            // under CLOSE_INTERNAL is forwarded to the caller's callback.
            webView.setCallback(ChaynsWebViewCallback.CLOSE_INTERNAL, new IValueCallback<String>() {
                @Override
                public void callback(String value) {
                    callback.callback(value);
                }
            });

            // Only BOTTOM adds an extra; every other animation leaves the intent unchanged, and
            // the activity switch itself uses no_anim.
            switch (animation) {
                case BOTTOM:
                    intent.putExtra("INTENT_EXTRA_ANIMATION_BOTTOM", true);
                    break;
            }

            webView.getActivity().startActivityForResult(intent, INTERNAL_URL_CLOSE_RESULT);
            webView.getActivity().overridePendingTransition(R.anim.no_anim, R.anim.no_anim);
        }
    }

    @Override
    public void showVideo(String url) {
        Intent intent = new Intent(webView.getActivity(),FullScreenVideoActivity.class);
        // The URL string is passed through Uri.parse and back to a string before it becomes the
        // extra.
        intent.putExtra("INTENT_EXTRA_URL", Uri.parse(url).toString());
        webView.getActivity().startActivity(intent);
    }

    @Override
    public void vibrate(long[] millis) {
        try{
            Vibrator v = (Vibrator) SlitteApp.getAppContext().getSystemService(Context.VIBRATOR_SERVICE);
            // The pattern starts with a delay and then alternates on and off, e.g. {0, 200, 100,
            // 200} gives two 200 ms pulses; repeat -1 plays it once, and any exception is only
            // printed.
            v.vibrate(millis,-1);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void showMyChaynsNotificationsDialog(final String siteId, String misc) {

        if (siteId != null) {
            // The stored visit count for the site is read and incremented for the log line.
            int noOfVisits = Preferences.getPreference(webView.getActivity(), siteId, 0);
            noOfVisits++;

            System.out.println("noOfVisits: " + noOfVisits + ", siteId:" + siteId);
            MyChaynsPushData myChaynsPushData = MyChaynsPushManager.getINSTANCE().getMyChaynsPushData(siteId);

            // Only when push data exists for the site and is disabled is the notification event
            // posted, 2000 ms later, on the looper of the calling thread.
            if(myChaynsPushData != null && !myChaynsPushData.getEnabled()) {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        EventBus.getInstance().post(new OnShowMyChaynsPushNotification(siteId));
                    }
                }, 2000);
            }
        }
    }

    @Override
    public void enableAdminSwitch(boolean state) {

        // Both branches switch the user mode and then let the main activity reload the admin-mode
        // tapp.
        if(state){
            SlitteActivity.getInstance().toggleMode(Globals.eUserModes.Admin);
            SlitteActivity.getInstance().checkReloadAdminModeTapp();
        }else{
            SlitteActivity.getInstance().toggleMode(Globals.eUserModes.User);
            SlitteActivity.getInstance().checkReloadAdminModeTapp();
        }
    }

    @Override
    public void changeBottomMenuItemIcon(int tappID, String iconUrl) {
        // Only the main activity has a bottom menu; in other hosts the call does nothing.
        if (webView.getActivity() instanceof SlitteActivity) {
            SlitteActivity slitteActivity = (SlitteActivity)webView.getActivity();
            slitteActivity.changeBottomMenuItemIcon(tappID, iconUrl);
        }
    }

    @Override
    public void openPhoneSettings() {
        // Opens the system details page for this app, addressed by a package URI built from its
        // own package name.
        if(webView.getActivity() != null) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", webView.getActivity().getPackageName(), null);
            intent.setData(uri);
            webView.getActivity().startActivity(intent);
        }
    }

    @Override
    public void selectBottomTapp(int position, int badge, boolean s) {
        //ToDo not yet implemented
    }
}
