/*
 * OkHttp callback whose outcome decides which URL SlitteActivity loads into the site web view, and
 * with which settings. On failure it appends the extra parameter to the current external URL,
 * settles the site colors, may register a push entry, loads the URL and shows the center icon from
 * the bundle. A non-200 response loads the unchanged URL plus the parameter and shows the icon. A
 * 200 response first switches to the URL the response finally came from. All fields are written
 * straight into the activity, and view work is moved onto the UI thread because OkHttp calls back
 * on a worker thread.
 */
package com.Renrivo.android.slitte;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;

import com.Renrivo.android.chayns.api.models.MyChaynsPushContents;
import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.slitte.data.model.MyChaynsPushData;
import com.Renrivo.android.slitte.manager.MyChaynsPushManager;
import com.renrivo.utilities.logger.Log;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

class SlitteActivityCallback implements Callback {
    final SlitteActivity activity;
    /**
     * When not null, this is appended to activity.externalUrl after the URL is settled, in every
     * branch.
     */
    final String additionParam;
    final MyChaynsPushData myChaynsPushData;
    final Map headers;
    /**
     * Must not be null: every path reads BUNDLE_FORCE_SELECT_LOCATION from it, and the failure and
     * non-200 paths also read the icon bytes.
     */
    final Bundle bundle;
    SlitteActivityCallback(SlitteActivity activity1, String additionParam1, MyChaynsPushData myChaynsPushData1, Map map, Bundle bundle) {
        activity = activity1;
        additionParam = additionParam1;
        myChaynsPushData = myChaynsPushData1;
        headers = map;
        this.bundle = bundle;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Log.v(SlitteActivity.TAG, e, "Failed to send ");
        if (additionParam != null) {
            activity.externalUrl += additionParam;
        }
        // If either color field is unset, the color comes from the push data with '#' prefixed, or
        // else from a new design request; otherwise the mode is forced to LIGHT and the stored
        // _colorMode is applied.
        if (activity.chaynsSiteColorMode == null || activity._colorMode == null) {
            if (myChaynsPushData != null) {
                activity.chaynsSiteMainColor = "#" + myChaynsPushData.getColor();
                activity.setBackgroundColor(String.valueOf(myChaynsPushData.getColorMode()));
            } else {
                activity.sendChaynsSiteDesignRequest(activity.siteId);
            }
        } else {
            activity.chaynsSiteColorMode = ColorManager.MODE.LIGHT;
            activity.setBackgroundColor(activity._colorMode);
        }
        activity.runOnUiThread(() -> {
            // Adds an enabled push entry for this site only for a logged-in user who allows push
            // and has none yet for the site; the completion callback does nothing.
            if (activity.login && !activity.noPushNotification && !MyChaynsPushManager.getINSTANCE().isMyChaynsPushExist(activity.siteId)) {
                MyChaynsPushContents myChaynsPushContents = new MyChaynsPushContents();
                myChaynsPushContents.setEnabled(true);
                myChaynsPushContents.setSiteId(activity.siteId);
                MyChaynsPushManager.getINSTANCE().addMyChaynsPushContents(new MyChaynsPushData(myChaynsPushContents), () -> {
                });
            }
            if (activity.webviewChaynsSite != null) {
                activity.webviewChaynsSite.loadUrl(activity.externalUrl, headers, activity.siteId, bundle.getBoolean("BUNDLE_FORCE_SELECT_LOCATION"));
            }
        });
        // Decodes the icon bytes into a bitmap stored on the activity; absent bytes leave any
        // earlier bitmap in place.
        if (bundle.getByteArray("icon") != null) {
            // If a center icon was transmitted, load it and show it.
            byte[] byteIconData = bundle.getByteArray("icon");
            if (byteIconData != null) {
                activity.centerIconDrawable = BitmapFactory.decodeByteArray(byteIconData, 0, byteIconData.length);
            }
        }
        // Load center icon with handler and run on UI thread
        activity.runOnUiThread(() -> {
            // With no bitmap the icon is cleared and the spinner keeps showing; with a bitmap the
            // spinner is hidden and the bitmap is shown.
            if (activity.centerIconDrawable == null) {
                activity.centerIcon.setImageDrawable(null);
            } else {
                // Hide spinner wheel
                activity.pbChaynsWebview.setVisibility(View.GONE);
                activity.centerIcon.setImageBitmap(activity.centerIconDrawable);
            }
        });
    }

    @Override
    public void onResponse(Call call, final Response response) {
        // Any status other than exactly 200, other 2xx codes included, goes this way: the URL is
        // loaded and the icon shown, without the color or push handling.
        if (response.code() != 200) {
            if (additionParam != null) {
                activity.externalUrl += additionParam;
            }

            activity.runOnUiThread(() -> {
                if (activity.webviewChaynsSite == null) return;
                activity.webviewChaynsSite.loadUrl(activity.externalUrl, headers, activity.siteId, bundle.getBoolean("BUNDLE_FORCE_SELECT_LOCATION"));
            });

            if (bundle.getByteArray("icon") != null) {
                // If a center icon was transmitted, load it and show it.
                byte[] byteIconData = bundle.getByteArray("icon");
                if (byteIconData != null) {
                    activity.centerIconDrawable = BitmapFactory.decodeByteArray(byteIconData, 0, byteIconData.length);
                }
            }
            // Load center icon with handler and run on UI thread
            activity.runOnUiThread(() -> {
                if (activity.centerIconDrawable == null) {
                    activity.centerIcon.setImageDrawable(null);
                } else {
                    // Hide spinner wheel
                    activity.pbChaynsWebview.setVisibility(View.GONE);
                    activity.centerIcon.setImageBitmap(activity.centerIconDrawable);
                }
            });
            return;
        }
        // OkHttp's response holds the last request after redirects, so a redirected call makes the
        // final URL the new externalUrl before the parameter is appended.
        activity.externalUrl = response.request().url().toString();
        if (additionParam != null) {
            activity.externalUrl += additionParam;
        }

        activity.runOnUiThread(() -> {
            if (activity.webviewChaynsSite == null) return;
            activity.webviewChaynsSite.loadUrl(activity.externalUrl, headers, activity.siteId, bundle.getBoolean("BUNDLE_FORCE_SELECT_LOCATION"));
        });
        // This path never decodes the icon from the bundle; an already stored bitmap is shown only
        // in the middle branch, when no push data exists and none is to be added.
        if (MyChaynsPushManager.getINSTANCE().getMyChaynsPushData(activity.siteId) != null) {
            // Push data for this site already present, nothing more to do
        } else if (!activity.login || activity.noPushNotification || MyChaynsPushManager.getINSTANCE().isMyChaynsPushExist(activity.siteId)) {
            // No push to add, only show the center icon
            activity.runOnUiThread(() -> {
                if (activity.centerIconDrawable == null) {
                    activity.centerIcon.setImageDrawable(null);
                } else {
                    // Hide spinner wheel
                    activity.pbChaynsWebview.setVisibility(View.GONE);
                    activity.centerIcon.setImageBitmap(activity.centerIconDrawable);
                }
            });
        } else {
            MyChaynsPushContents myChaynsPushContents = new MyChaynsPushContents();
            myChaynsPushContents.setEnabled(true);
            myChaynsPushContents.setSiteId(activity.siteId);
            MyChaynsPushManager.getINSTANCE().addMyChaynsPushContents(new MyChaynsPushData(myChaynsPushContents), () -> {
            });
        }
    }
}
