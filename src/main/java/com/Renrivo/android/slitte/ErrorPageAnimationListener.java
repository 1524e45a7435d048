/*
 * Animation listener that, when the error page's animation ends, hides the activity's error view,
 * detaches it from the site web view and clears the reference.
 */
package com.Renrivo.android.slitte;

import android.view.View;
import android.view.animation.Animation;

class ErrorPageAnimationListener implements Animation.AnimationListener {
    final SlitteActivity.MyWebViewClient webViewClient;

    ErrorPageAnimationListener(SlitteActivity.MyWebViewClient webViewClient) {
        this.webViewClient = webViewClient;
    }

    // Implement AnimationListener interface methods
    @Override
    public void onAnimationStart(Animation animation) {
    }

    // Animation finished, so remove error page completely from layout
    @Override
    public void onAnimationEnd(Animation animation) {
        // Either view may already be gone, for instance after an earlier end callback set
        // vErrorPage to null, and then nothing is removed.
        if (webViewClient.activity.vErrorPage == null || webViewClient.activity.webviewChaynsSite == null) {
            return;
        }
        webViewClient.activity.vErrorPage.setVisibility(View.INVISIBLE);
        webViewClient.activity.webviewChaynsSite.removeView(webViewClient.activity.vErrorPage);
        webViewClient.activity.vErrorPage = null;
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
