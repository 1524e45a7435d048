/*
 * Declares the user-interface operations that can be requested, with the screen work left to an
 * implementing class. Most methods return nothing and report outcomes through a Callback parameter
 * typed with a result class nested in a call type from calls.action.general, such as
 * PlayPromotionCall.PlayPromotionRetValue. Only isPTREnabled and the two orientation getters
 * return values directly. Several operations come as show and hide pairs: the floating button, the
 * interaction indicator and the caption button.
 */
package com.Renrivo.android.chayns.calls.factories;

import com.Renrivo.android.chayns.calls.action.general.GetRadioInfoCall;
import com.Renrivo.android.chayns.calls.action.general.OrientationListenerCall;
import com.Renrivo.android.chayns.calls.action.general.PlayPromotionCall;
import com.Renrivo.android.chayns.calls.action.general.RequestPermissionCall;
import com.Renrivo.android.chayns.calls.action.general.SetCurrentPromotionSettingsCall;
import com.Renrivo.android.chayns.calls.action.general.UpdateFloatingActionButtonCall;
import com.Renrivo.android.chayns.calls.data.Callback;

import java.util.ArrayList;

public interface UIFactory {

    void registerRefreshRequest(Callback<Void> refreshRequestCallback);

    /**
     * Only one unregister method exists and it takes no argument, so a caller cannot remove one
     * specific back-button handler.
     */
    void registerBackButtonClick(Callback<Void> backButtonCallback);

    void unregisterBackButtonClick();

    void setKeepScreenOn(boolean keepScreenOn);

    void toggleTitleImage(boolean state);

    void forceRerenderWebview();

    /**
     * Takes ten positional parameters. hideFABButton takes no id, so it cannot target one button
     * by the id passed here.
     */
    void showFABButton(String iconName, int color, String action, String actionType, String target, UpdateFloatingActionButtonCall.Progress progress, UpdateFloatingActionButtonCall.FAB_POSITION position, int marginBottom, final Callback<Void> callback, String id);

    void hideFABButton();

    void showInteractionIndicator(int screenWidth, int screenHeight, boolean blockViewTouch, String buttonIcon, String stateText, Callback<Void> callback);

    void hideInteractionIndicator();

    void playPromotion(final String promoId, final boolean shuffle, final boolean aliveForever, final boolean useLandscape, final Callback<PlayPromotionCall.PlayPromotionRetValue> callback);

    void onBackButtonPressed();

    void showAppInfo();

    void showCaptionButton(final String buttonTitle, final Callback<Void> callback);

    void hideCaptionButton();

    /**
     * tutorialId and insets are boxed types, so callers may pass null. The interface does not
     * state how a null is handled.
     */
    void showTutorial(final Long tutorialId, final Boolean insets);

    boolean isPTREnabled();

    void startInternalActivity(final int activityId);

    void enablePTR(boolean enable);

    void setDisplayBrightness(final Integer brightness);

    void requestPermission(final RequestPermissionCall.PERMISSIONS permission, final Callback<Boolean> callback);

    void geoLocationRequest(final boolean highAccuracy, final Callback<Boolean> callback);

    /**
     * timeOut is a boxed Long and may be null, unlike the primitive status flag.
     */
    void showWaitCursor(boolean status,Long timeOut,String text);

    void getRadioInfo(final Callback<GetRadioInfoCall.GetRadioInfoRetValue> ret);

    void enableOfflineSnackbar(final boolean enable);

    int getScreenOrientation();

    void setScreenOrientation(int orientation);

    /**
     * The saved orientation is a separate value from the live one read and set by
     * getScreenOrientation and setScreenOrientation.
     */
    void saveScreenOrientation(int orientation);

    int getSavedScreenOrientation();

    /**
     * Seven positional primitives and a name, so swapping two ints such as gap1 and gap2 still
     * compiles.
     */
    void setSettingsRadio(int length,int duration,int fadingTime,String name,float volume,int gap1,int gap2);

    void removeOldPromotion(final Callback<Void> callback);

    void setCurrentPromotionSettings(final String promotionGroupId, final SetCurrentPromotionSettingsCall.PromotionAnimation defaultAnimation, final ArrayList<SetCurrentPromotionSettingsCall.PromotionItem> promotions, final Boolean showPlayer, final Callback<SetCurrentPromotionSettingsCall.PromotionRetValue> callback);

    void startScreenBlinker(final boolean enabled,ArrayList<Integer> colors,final Callback<Object> mCallback);

    void registerSetAdminSwitch(final Callback<Integer> callback);

    void orientationListener(final int delayInMs, final boolean drawerLock, final Callback<OrientationListenerCall.OrientationInfo> callback);
}
