/*
 * Builds its view in code around an inflated root, with the web view inserted at index 0 so the
 * placeholder, progress bar and button draw above it. m_loaded guards the load, so the URL is
 * requested at most once for each view: from onCreateView, or later from onHiddenChanged when the
 * fragment is shown. The lifecycle callbacks pass on to the web view's onResume, onPause and
 * destroy. A saved bundle restores the page instead of loading it again.
 */
package com.Renrivo.android.slitte.fragments;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.fragments.base.OnTappScrollInterface;
import com.Renrivo.android.slitte.web.ChaynsSwipeToRefreshWebView;
import com.Renrivo.android.slitte.web.ChaynsWebView;
import com.Renrivo.android.slitte.widgets.CounterFab;

/**
 * A tapp: its web page (ChaynsWebView with pull-to-refresh) over the tapp's placeholder, which shows while the page
 * loads or failed. Arguments: the tapp (TAB_ARGS_PARCEL), TAB_WITOUT_PROGRESS_BAR, TAB_WITOUT_BACKGOUND_ICON.
 * The page loads when the view is made (or when first shown, if the tapp is not to load on first show); the web
 * view's scrolling goes to the host if it is an OnTappScrollInterface (the main screen's action bar).
 */
public class NewURLFragment extends Fragment {

    public static final String TAB_ARGS_PARCEL = "TAB_ARGS_PARCEL";
    public static final String TAB_WITOUT_PROGRESS_BAR = "TAB_WITOUT_PROGRESS_BAR";
    public static final String TAB_WITOUT_BACKGOUND_ICON = "TAB_WITOUT_BACKGOUND_ICON";

    private ChaynsSwipeToRefreshWebView m_refreshableView;
    private Tab m_tab;
    private boolean m_loaded;
    private int m_lastScrollY;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Missing arguments are treated as an empty bundle, so every read below falls back to null
        // or false instead of failing.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        m_tab = args.getParcelable(TAB_ARGS_PARCEL);
        // Without a parcel a blank Tab stands in, so later calls on m_tab never meet null, and
        // loadTapp skips the load if its URL is null.
        if (m_tab == null) {
            m_tab = new Tab();
        }
        // The flag is written into the tab before the tab reaches the placeholder and the web view
        // wrapper below, so both see it.
        if (args.getBoolean(TAB_WITOUT_BACKGOUND_ICON)) {
            m_tab.setHideBackgroundIcon(true);
        }

        RelativeLayout root = (RelativeLayout) inflater.inflate(R.layout.fragment_new_url, container, false);
        root.setBackgroundColor(ColorManager.getINSTANCE().getTappBackground());
        RelativeLayout placeholder = root.findViewById(R.id.rlTappPlaceholderContainer);
        placeholder.setTag(m_tab);

        ProgressBar progressBar = null;
        // A 4 dp horizontal bar, hidden at first, is added only when the flag is absent or false;
        // otherwise null is passed on to the wrapper.
        if (!args.getBoolean(TAB_WITOUT_PROGRESS_BAR)) {
            progressBar = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleHorizontal);
            progressBar.setVisibility(View.GONE);
            root.addView(progressBar, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(4)));
        }

        // A 56 dp button, hidden at first, pinned to the bottom end corner with 16 dp margins.
        CounterFab fab = new CounterFab(getActivity());
        fab.setVisibility(View.GONE);
        RelativeLayout.LayoutParams fabParams = new RelativeLayout.LayoutParams(dp(56), dp(56));
        fabParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        fabParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        fabParams.setMargins(0, 0, dp(16), dp(16));
        root.addView(fab, fabParams);

        m_refreshableView = new ChaynsSwipeToRefreshWebView(getActivity(), placeholder, progressBar, fab, () -> 0, m_tab);
        // Index 0 puts the web view beneath every other child of the root, so the placeholder, bar
        // and button stay on top of it.
        root.addView(m_refreshableView, 0, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The delta is the previous top minus the new top: scrolling from 300 to 250 reports +50,
        // and from 250 back to 300 reports -50.
        getWebView().setOnScrollListener((left, top) -> {
            if (getActivity() instanceof OnTappScrollInterface) {
                ((OnTappScrollInterface) getActivity()).onTappScroll(m_lastScrollY - top, top);
            }
            // Updated even when the host does not implement the interface, so the next delta is
            // always measured from the latest position.
            m_lastScrollY = top;
        });

        // The tab parcel is present only if onSaveInstanceState saved a loaded page. That page is
        // restored and marked loaded, so loadTapp will not request the URL again.
        if (savedInstanceState != null && savedInstanceState.containsKey(TAB_ARGS_PARCEL)) {
            m_refreshableView.restoreState(savedInstanceState);
            m_loaded = true;
        } else if (m_tab.isLoadOnFirstShow() || !isHidden()) {
            loadTapp();
        }
        return root;
    }

    private void loadTapp() {
        // m_loaded is set before the load, so later shows do not load again. A null URL leaves
        // m_loaded false, and the check is repeated at the next show.
        if (!m_loaded && m_tab.getUrl() != null) {
            m_loaded = true;
            getWebView().loadUrl(m_tab.getUrl());
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // getWebView is null until onCreateView has built the wrapper. Becoming visible then
        // triggers any deferred load and resumes the web view.
        if (!hidden && getWebView() != null) {
            loadTapp();
            getWebView().onResume();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A hidden fragment's web view stays paused here; onHiddenChanged resumes it once it is
        // shown.
        if (!isHidden() && getWebView() != null) {
            getWebView().onResume();
        }
    }

    @Override
    public void onPause() {
        // The web view is paused whether or not the fragment is hidden, before the fragment's own
        // pause.
        if (getWebView() != null) {
            getWebView().onPause();
        }
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // State is saved only after a page was loaded. The tab parcel written alongside it is the
        // key onCreateView checks in order to restore instead of reload.
        if (getWebView() != null && m_loaded) {
            getWebView().saveState(outState);
            outState.putParcelable(TAB_ARGS_PARCEL, m_tab);
        }
    }

    @Override
    public void onDestroy() {
        if (getWebView() != null) {
            getWebView().destroy();
        }
        super.onDestroy();
    }

    public ChaynsWebView getWebView() {
        // Null until onCreateView has run, which is what the null checks in the lifecycle methods
        // rely on.
        return m_refreshableView != null ? m_refreshableView.getRefreshView() : null;
    }

    public ChaynsSwipeToRefreshWebView getRefreshableView() {
        return m_refreshableView;
    }

    private int dp(int value) {
        // Converts dp to pixels for the current display: at a density of 2.0, dp(56) gives 112 px.
        // The cast drops any fraction.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
