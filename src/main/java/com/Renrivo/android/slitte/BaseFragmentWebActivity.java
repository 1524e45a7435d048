package com.Renrivo.android.slitte;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import com.Renrivo.android.chayns.calls.action.general.UploadImageCall;
import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.fragments.NewURLFragment;
import com.Renrivo.android.slitte.web.ChaynsWebView;

/**
 * Base of the screens that show one tapp or web page in a NewURLFragment (web screen, exclusive tapp, kiosk tapp,
 * login page): the fragment's pull-to-refresh, re-rendering, back navigation inside the page and the upload
 * settings of the page's image and file uploads (BaseFragmentActivity.IActivityResult).
 */
public abstract class BaseFragmentWebActivity extends BaseFragmentActivity implements BaseFragmentActivity.IActivityResult {

    protected NewURLFragment m_urlFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This activity answers the upload settings of the page's image and file uploads.
        setActivityResultInterface(this);
    }

    /**
     * Shows the tapp in the base_activity layout.
     */
    protected void showTapp(Tab tab) {
        setContentView(R.layout.base_activity);
        // The wait cursor must come from the layout just set, since the old view is gone.
        m_waitCursor = (ProgressBar) findViewById(R.id.pbSlitteActivity);
        m_waitCursor.getIndeterminateDrawable().setColorFilter(ColorManager.getINSTANCE().getWaitcursor(), PorterDuff.Mode.SRC_ATOP);

        Bundle args = new Bundle();
        args.putParcelable(NewURLFragment.TAB_ARGS_PARCEL, tab);
        m_urlFragment = (NewURLFragment) NewURLFragment.instantiate(this, NewURLFragment.class.getName(), args);
        // commitNow attaches the fragment at once, so getWebView can be used right after showTapp.
        getSupportFragmentManager().beginTransaction().add(R.id.llFragmentContainer, m_urlFragment).commitNow();
    }

    /**
     * This is null before showTapp.
     */
    protected ChaynsWebView getWebView() {
        return m_urlFragment != null ? m_urlFragment.getWebView() : null;
    }

    /**
     * Draws the page anew (the web view sometimes stays blank after a change of its size).
     */
    public void forceRerenderWebview() {
        ChaynsWebView webView = getWebView();
        if (webView != null) {
            webView.setVisibility(View.INVISIBLE);
            // Posting lets the hidden state take effect before the view is shown again.
            webView.post(() -> webView.setVisibility(View.VISIBLE));
        }
    }

    public void pulltoRefresh(boolean enabled) {
        if (m_urlFragment != null && m_urlFragment.getRefreshableView() != null) {
            // The change is posted to the view's queue, so it also works when called off the UI
            // thread.
            m_urlFragment.getRefreshableView().post(() -> m_urlFragment.getRefreshableView().setEnabled(enabled));
        }
    }

    public boolean isPTREnabled() {
        return m_urlFragment != null && m_urlFragment.getRefreshableView() != null && m_urlFragment.getRefreshableView().getRefreshableViewEnabled();
    }

    @Override
    public void onBackPressed() {
        ChaynsWebView webView = getWebView();
        // Back first walks the page's history and leaves the screen only when there is none.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public UploadImageCall.Options getImageOptions() {
        // This is null when no page is shown.
        return getWebView() != null ? getWebView().getChaynsCalls().getImageOptions() : null;
    }

    @Override
    public View getSnackbarContainer() {
        return findViewById(android.R.id.content);
    }

    @Override
    public String getFileUploadServer() {
        return getWebView() != null ? getWebView().getChaynsCalls().getFileUploadServerUrl() : null;
    }
}
