package com.Renrivo.android.chayns.calls.factories;

import com.Renrivo.android.chayns.calls.action.general.CloseInternalURLCall;
import com.Renrivo.android.chayns.calls.action.general.ShowInternalURL;
import com.Renrivo.android.chayns.calls.action.general.ShowPictureCall;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.chayns.calls.data.Tapp;

import java.util.ArrayList;

/**
 * Navigation and system actions for the host UI. Only openInternalURL reports back, through its
 * Callback<String>; every other method returns nothing to the caller.
 */
public interface UiActionFactory {

    void openExternalUrl(String url);

    /**
     * Use this overload for a user agent, credentials, status bar colour or full-screen display.
     * The one-argument form accepts only the URL.
     */
    void openExternalUrl(String url, String userAgentName, int statusBarColor, String username, String password, boolean isFullScreen, boolean showLoader, final String backText);

    void openPhoneSettings();

    /**
     * opens an internal URL with the chayns UI
     *
     * @param urlToOpen         the url to open
     * @param type              type of the view
     * @param showLoader        should a loader be shown when loading
     * @param isBackOverwrite   should pushing the back button go back in the history or should it close the view
     * @param showAdminSwitch   should the admin switch be show
     */
    void openInternalURL(final String urlToOpen, final String introText, final boolean openWithExactLanguage, final ShowInternalURL.TYPE type, final ShowInternalURL.ANIMATION animation, Callback<String> callback, final boolean showLoader, final boolean isBackOverwrite, boolean showAdminSwitch);

    void closeCurrentView(final CloseInternalURLCall.CloseInternalURLCallData data);

    /**
     * This overload is for closing the current view when there is no CloseInternalURLCallData to
     * pass.
     */
    void closeCurrentView();

    /**
     * Nothing in the signature ties index to the size of either list, so implementations must
     * bound-check it.
     */
    void showImageViewer(final int index, final ArrayList<String> images, final ArrayList<ShowPictureCall.PictureItem> pictureData);

    void createOrUpdateSubTapp(final Tapp subTappItem);

    void removeSubTapp(final int subTappId);

    void selectBottomTapp(final int index, final int menuItemId, final boolean click);

    void selectTappById(final int id, final String tappId);

    void selectTappByShowName(final String showName, final String tappId);

    void selectTappByName(final String tappName, final String tappId);

    void selectTappByPositition(final int index, final String tappId);

    void refreshView(int screens, boolean popToRoot);

    void selectAlbumById(final long id);

    void selectAlbumByName(final String albumName);

    void enableAdminSwitch(final boolean isEnabled);

    void changeBottomMenuItemIcon(final int itemId, final String iconName);

    /**
     * color is a boxed Integer, so null can be passed, and unboxing it unchecked throws
     * NullPointerException.
     */
    void createShortcut(String iconName, Integer color, String action, String actionType, final String id);

    void vibrate(final long[] pattern);

    void createTappShortcut(final String url, final String title);

    void showVideo(final String url);

    void showMyChaynsNotificationsDialog(final String title, final String message);
}
