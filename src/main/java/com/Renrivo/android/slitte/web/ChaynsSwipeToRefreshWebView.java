/*
 * Wraps a ChaynsWebView in the pull-to-refresh container from BaseSwipeToRefresh and acts as its
 * refresh listener and its ICallback. On a pull, onRefresh shows a placeholder overlay, picks a
 * logo or a tapp image for it, resets the web view and reloads the tab stored in the view's tag
 * with caching off, then shows the spinner. The spinner stays on until callback() is invoked; the
 * ChaynsWebView constructors receive this instance as that callback. restoreState rebuilds the
 * view from a saved Bundle and puts the restored Tab back into the tag, which onRefresh later
 * reloads.
 */
package com.Renrivo.android.slitte.web;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.core.widget.NestedScrollView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.manager.TabManager;
import com.Renrivo.android.slitte.utils.callbacks.ICallback;
import com.Renrivo.android.slitte.widgets.BaseSwipeToRefresh;
import com.Renrivo.android.slitte.widgets.CounterFab;

/**
 * chayns-swipe-to-refresh-WebView implementation
 *
 */
public class ChaynsSwipeToRefreshWebView extends BaseSwipeToRefresh<ChaynsWebView, RelativeLayout, ProgressBar, CounterFab, IChaynsWebView.CallBridge> implements SwipeRefreshLayout.OnRefreshListener, ICallback {
    /**
     * The same view as the fabContainer passed to a constructor; onRefresh makes it visible and
     * restoreState hides it.
     */
    private View rlTappPlaceholderContainer;
    private ImageView m_itvTappImage;
    private Context context;
    private ImageView chaynsLogoInfocenter;

    /**
     * Only this constructor looks up the tapp image, keeps the context and registers this as the
     * refresh listener; onRefresh uses all three.
     */
    public ChaynsSwipeToRefreshWebView(Context context, RelativeLayout fabContainer, ProgressBar progressBar, CounterFab counter, IChaynsWebView.CallBridge callBridge, Tab currentTab) {
        super(context, fabContainer, progressBar, counter, callBridge, currentTab);
        rlTappPlaceholderContainer = fabContainer;
        m_itvTappImage = fabContainer.findViewById(R.id.itvTappBackground);
        this.context = context;
        setOnRefreshListener(this);
    }

    /**
     * Sets only the placeholder container; the tapp image, context and refresh listener stay unset
     * on this path.
     */
    public ChaynsSwipeToRefreshWebView(Context context, AttributeSet attrs, RelativeLayout fabContainer) {
        super(context, attrs);

        rlTappPlaceholderContainer = fabContainer;
    }

    @Override
    protected ChaynsWebView createRefreshableView(Context context) {
        return new ChaynsWebView(context);
    }

    /**
     * Passes this as the web view's ICallback, with null progress bar, counter and call bridge.
     */
    @Override
    protected ChaynsWebView createRefreshableView(Context context, RelativeLayout fabContainer, Tab tab) {
        rlTappPlaceholderContainer = fabContainer;

        return new ChaynsWebView(context, fabContainer, null, null, this, tab, null);
    }

    /**
     * The ChaynsWebView constructor takes the ICallback fifth and the call bridge last, so this
     * goes before callBridge here.
     */
    @Override
    protected ChaynsWebView createRefreshableView(Context context, RelativeLayout layout, ProgressBar progressBar, CounterFab counter, IChaynsWebView.CallBridge callBridge, Tab currentTab) {
        return new ChaynsWebView(context, layout, progressBar, counter, this, currentTab, callBridge);
    }

    @Override
    protected ChaynsWebView createRefreshableView(Context context, AttributeSet attrs) {
        return new ChaynsWebView(context, attrs);
    }

    @Override
    public void onRefresh() {
        // Clears the app cache first, on WebView builds flagged with caching issues, so the
        // no-cache reload below starts from an empty cache.
        if (SlitteApp.isWebViewWithKnownCachingIssues()) {
            SlitteApp.clearCache();
        }

        rlTappPlaceholderContainer.setVisibility(View.VISIBLE);

        if (SlitteApp.isChaynsApp()) {

            chaynsLogoInfocenter = rlTappPlaceholderContainer.findViewById(R.id.chayns_logo_infocenter);

            // The group id comes from an integer resource; if the group has no tapp, infoTappId
            // falls back to 0.
            Tab infoTapp = TabManager.getINSTANCE().findFirstTappInGroup(SlitteApp.getAppContext().getResources()
                    .getInteger(R.integer.general_group_tappid));
            int infoTappId = infoTapp != null ? infoTapp.getTappID() : 0;

            // The logo is shown only when the tagged tab's tapp id equals infoTappId and the view
            // runs in a SlitteActivity; otherwise the tapp image is shown. With no Tab tag, both
            // keep their current visibility.
            if (getRefreshView().getTag() instanceof Tab) {
                Tab tab = (Tab) getRefreshView().getTag();
                if (tab != null && tab.getTappID() == infoTappId && this.context instanceof SlitteActivity) {
                    chaynsLogoInfocenter.setVisibility(View.VISIBLE);
                    m_itvTappImage.setVisibility(View.GONE);
                } else {
                    chaynsLogoInfocenter.setVisibility(View.GONE);
                    m_itvTappImage.setVisibility(View.VISIBLE);
                }
            }
        } else {
            m_itvTappImage.setVisibility(View.VISIBLE);
        }

        // The reload runs only when the tag holds a Tab, but setRefreshing(true) below runs either
        // way.
        if (getRefreshView().getTag() instanceof Tab) {
            final Tab tab = (Tab) getRefreshView().getTag();
            // Resets the web view before anything on it is changed for the new load.
            getRefreshView().reset();

            // If the web view sits in a NestedScrollView, every child is removed and the web view
            // alone is re-added.
            if (getRefreshView().getParent() instanceof NestedScrollView) {
                NestedScrollView wrapper = (NestedScrollView) getRefreshView().getParent();

                if (wrapper != null) {
                    wrapper.removeAllViews();
                    wrapper.addView(getRefreshView());
                }
            }

            getRefreshView().setBackgroundColor(Color.TRANSPARENT);
            // Clears the watchdog options and issues a BLE person-search call with empty arguments
            // before the page is loaded again.
            getRefreshView().getChaynsCalls().setWatchDog(null);
            getRefreshView().getChaynsCalls().startBlePersonSearch(false, null, 0, null);

            // LOAD_NO_CACHE makes this reload fetch from the network instead of serving cached
            // responses.
            getRefreshView().getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            // Once the load callback runs, the tab's stored URL parameter is dropped through
            // SlitteApp.
            getRefreshView().loadUrl(tab.getUrl(), new ICallback() {
                @Override
                public void callback() {
                    if (tab != null) {
                        SlitteApp.removeTappURLParam(tab.getTappID());
                    }
                }
            });
        }

        // Starts the spinner; it is turned off only by callback().
        setRefreshing(true);
    }

    @Override
    public void callback() {
        // Ends the refresh spinner started in onRefresh.
        setRefreshing(false);
    }

    /**
     * Hands the flag straight to setEnabled, so true turns pull-to-refresh on and false turns it
     * off.
     */
    public void disablePullToRefresh(boolean enabled) {
        setEnabled(enabled);
    }

    public boolean getRefreshableViewEnabled() {
        return this.isEnabled();
    }

    /**
     * Expects a Bundle holding the web view state and a Tab under "TAB_ARGS_PARCEL"; the Tab
     * becomes the tag that onRefresh reloads, and the placeholder is hidden because restored
     * content is already there.
     */
    public void restoreState(Bundle savedInstanceState) {
        getRefreshView().restoreState(savedInstanceState);
        getRefreshView().setVisibility(View.VISIBLE);
        getRefreshView().setIsRestoredState(true);
        Tab tab = savedInstanceState.getParcelable("TAB_ARGS_PARCEL");
        getRefreshView().setTag(tab);
        if (rlTappPlaceholderContainer != null) {
            rlTappPlaceholderContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the Chrome major version from the user agent. For "... Chrome/91.0.4472.114 Mobile
     * ...", the text after "Chrome" is cut between the first "/" and the first space, giving
     * "91.0.4472.114", and the part before the first dot parses to 91. Without "Chrome", indexOf
     * returns -1, substring throws and 0 is returned.
     */
    private int getWebviewMajorVersion() {
        try {
            String useragent = getRefreshView().getSettings().getUserAgentString();
            int index = useragent.indexOf("Chrome");
            useragent = useragent.substring(index);
            useragent = useragent.substring(useragent.indexOf("/") + 1, useragent.indexOf(" "));

            return Integer.parseInt(useragent.split("\\.")[0]);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }
}
