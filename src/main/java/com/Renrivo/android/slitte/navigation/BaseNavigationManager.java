/*
 * Keeps one process-wide navigation manager, chosen from stored settings, that remembers which
 * tapp is selected. It forwards activity lifecycle, back, QR-scanner, pull-to-refresh and shortcut
 * events to that tapp's fragment. Subclasses own the fragments through setFragmentNew and
 * getFragmentNew. Nearly every forwarding method looks up the fragment for m_lastSelectedTappId
 * and acts only when it is a NewURLFragment with a web view. selectTapp and onPageSelectedNew
 * change the selected id, let the subclass create or show the fragment, and then report the switch
 * through the OnPageChanged listener, which init must set before any tapp is selected.
 */
package com.Renrivo.android.slitte.navigation;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.Renrivo.android.barcode.activities.CameraActivity;
import com.Renrivo.android.chayns.api.models.LayoutOptions;
import com.Renrivo.android.chayns.calls.action.general.RequestGeoLocationCall;
import com.Renrivo.android.helpers.ShortcutBuilder;
import com.Renrivo.android.slitte.ExclusiveActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.data.model.TabGroup;
import com.Renrivo.android.slitte.fragments.NewURLFragment;
import com.Renrivo.android.slitte.manager.ActionBarWebButtonManager;
import com.Renrivo.android.slitte.manager.SettingsManager;
import com.Renrivo.android.slitte.manager.TabManager;
import com.Renrivo.android.slitte.qrscanner.QRScannerActivity;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.web.ChaynsWebView;
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback;

import java.util.ArrayList;

/**
 * Der BaseNavigationManager ist abstrakte Klasse welche die Navigation zuständig ist und diverse andere Aufgaben übernimmt.
 */
public abstract class BaseNavigationManager {

    /**
     * Only one constant exists, and both switch branches in getINSTANCE build a
     * NormalNavigationManager.
     */
    public enum NAVIGATION_MODE {
        NORMAL;
    }

    public enum LAYOUT_MODE {
        TITLE_IMAGE,
        WITHOUT_TITLE_IMAGE;
    }

    /**
     * Static and written only inside getINSTANCE while no instance exists; if a stored index
     * matches no constant, the previous value stays.
     */
    private static NAVIGATION_MODE m_navigationMode = NAVIGATION_MODE.NORMAL;
    private static LAYOUT_MODE m_layoutMode = LAYOUT_MODE.TITLE_IMAGE;

    public NAVIGATION_MODE getNavigationMode() {
        return m_navigationMode;
    }

    public LAYOUT_MODE getLayoutMode() {
        return m_layoutMode;
    }

    private static BaseNavigationManager INSTANCE = null;

    public static BaseNavigationManager getINSTANCE() {
        if (INSTANCE == null) {
            /** LAYOUT */
            int layoutMode = SettingsManager.getINSTANCE().getLayoutMode();
            // Maps the stored integer to the constant with that ordinal; an out-of-range value
            // matches nothing and leaves the current mode, e.g. a stored 2 keeps TITLE_IMAGE.
            for (int i = 0; i < LAYOUT_MODE.values().length; i++) {
                if (i == layoutMode) {
                    m_layoutMode = LAYOUT_MODE.values()[i];
                    break;
                }
            }

            /** NAVIGATION */
            int navigationMode = Preferences.getPreference(SlitteApp.getAppContext(), "PREF_SETTINGS_INTERNAL_NAVIGATION_MODE", 1);
            // The preference defaults to 1, but NAVIGATION_MODE has only ordinal 0, so unless 0 is
            // stored the loop matches nothing and the mode stays NORMAL.
            for (int i = 0; i < NAVIGATION_MODE.values().length; i++) {
                if (i == navigationMode) {
                    m_navigationMode = NAVIGATION_MODE.values()[i];
                    break;
                }
            }

            // Either branch hands out the NormalNavigationManager singleton, so INSTANCE and
            // NormalNavigationManager's own INSTANCE are the same object.
            switch (m_navigationMode) {
                case NORMAL: {
                    INSTANCE = NormalNavigationManager.getINSTANCE();
                    break;
                }
                default: {
                    INSTANCE = NormalNavigationManager.getINSTANCE();
                    break;
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Drops only the base reference; NormalNavigationManager overrides this to also drop its own
     * singleton so the next getINSTANCE builds a fresh object.
     */
    public void clearINSTANCE() {
        INSTANCE = null;
    }

    protected OnPageChanged m_onpageChanged;

    /**
     * Tapp id of the fragment the forwarding methods act on; it starts at 0 and is changed by
     * onPageSelectedNew and setLastSelectedTappId.
     */
    private int m_lastSelectedTappId;

    public abstract void init(AppCompatActivity activity, int fragmentContainerId, OnPageChanged onPageChanged);

    protected abstract Fragment setFragmentNew(int tappId);

    protected abstract Fragment getFragmentNew(int tappId);

    public abstract void update(ArrayList<TabGroup> m_navigationItems);

    public abstract View getRootView();

    public abstract void clearAllFragments();

    /**
     * On resume only the selected tapp's web view gets a facebookReload; other fragment types are
     * left alone.
     */
    public void onResume() {
        if(getFragmentNew(m_lastSelectedTappId) instanceof NewURLFragment){
            if((NewURLFragment)getFragmentNew(m_lastSelectedTappId)!=null && ((NewURLFragment)getFragmentNew(m_lastSelectedTappId)).getWebView()!=null){
                ((NewURLFragment)getFragmentNew(m_lastSelectedTappId)).getWebView().facebookReload();
            }
        }
    }

    /**
     * Tells the selected page it has focus again and resumes the web view's timers.
     */
    public void onRestart() {
        if (getFragmentNew(m_lastSelectedTappId) instanceof NewURLFragment) {
            ChaynsWebView webView = ((NewURLFragment) getFragmentNew(m_lastSelectedTappId)).getWebView();
            if (webView != null) {
                webView.getChaynsCalls().tappVisibilityChanged("onFocus");
                webView.resumeTimers();
            }
        }
    }

    /**
     * Stops live geolocation and removes its callback only while GPS scanning runs, so location
     * updates end when the app goes to the background.
     */
    public void onBackground() {
        Fragment f = getFragmentNew(m_lastSelectedTappId);
        if (f instanceof NewURLFragment) {
            NewURLFragment fragment = (NewURLFragment) f;
            if (fragment.getWebView() != null) {
                if (fragment.getWebView().getChaynsCalls().isGPSScanning()) {
                    fragment.getWebView().getChaynsCalls().stopLiveGeoLocation();
                    fragment.getWebView().getChaynsCalls().removeCallback(ChaynsWebViewCallback.GEO_LOCATION);
                }
            }
        }

    }

    /**
     * Signals a visibility change to the page, marks the selected tab to load on its next show,
     * and stores its tapp id under PREF_LAST_SELECTED_TAPP.
     */
    public void onStop() {
        Fragment f = getFragmentNew(m_lastSelectedTappId);
        if (f instanceof NewURLFragment) {
            NewURLFragment fragment = (NewURLFragment) f;
            ChaynsWebView webView = fragment.getWebView();
            if (webView != null) {
                webView.getChaynsCalls().tappVisibilityChanged();

                Tab tab = f.getArguments().getParcelable("TAB_ARGS_PARCEL");
                if (tab != null) {
                    tab.setLoadOnFirstShow(true);
                    // Writes the flagged Tab back into the fragment arguments under the same key,
                    // so later reads of TAB_ARGS_PARCEL see the updated copy.
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("TAB_ARGS_PARCEL", tab);
                    f.getArguments().putAll(bundle);
                }
            }
        }

        // Runs for any fragment type, not only web fragments, and dereferences getArguments, so
        // the fragment must have arguments.
        if (f != null) {
            Tab tab = f.getArguments().getParcelable("TAB_ARGS_PARCEL");
            if (tab != null) {
                Preferences.setPreference(SlitteApp.getAppContext(), "PREF_LAST_SELECTED_TAPP", tab.getTappID());
            }
        }
    }

    /**
     * Marks the tab as not loaded and to load on first show, then tells the page it has focus and
     * resumes the web view's timers.
     */
    public void onDestroy() {
        Fragment f = getFragmentNew(m_lastSelectedTappId);
        if (f instanceof NewURLFragment) {
            NewURLFragment fragment = (NewURLFragment) f;
            ChaynsWebView webView = fragment.getWebView();
            if (webView != null) {
                Tab tab = f.getArguments().getParcelable("TAB_ARGS_PARCEL");
                if (tab != null) {
                    tab.setUrlLoaded(false);
                    tab.setLoadOnFirstShow(true);
                }

                webView.getChaynsCalls().tappVisibilityChanged("onFocus");
                webView.resumeTimers();
            }
        }

    }

    /**
     * Delivers a QR scan result to the selected page: when the code extra is present, it sends the
     * text plus an optional geo location; in every other case it calls fireQRCodeResult(null,
     * null), so the page still gets a reply.
     */
    public void onActivityResult(Intent data) {
        Fragment f = getFragmentNew(m_lastSelectedTappId);
        if (f != null && f instanceof NewURLFragment) {
            if (data != null && data.hasExtra(CameraActivity.INTENT_QR_CODE_RESULT)) {
                NewURLFragment fragment = (NewURLFragment) f;
                if (fragment.getWebView() != null) {
                    RequestGeoLocationCall.GeoLocation geo = data.hasExtra(QRScannerActivity.INTENT_QR_GEO_RESULT) ?
                            (RequestGeoLocationCall.GeoLocation) data.getSerializableExtra(QRScannerActivity.INTENT_QR_GEO_RESULT) : null;
                    ((NewURLFragment) f).getWebView().fireQRCodeResult(data.getExtras().getString(CameraActivity.INTENT_QR_CODE_RESULT), geo);
                    // Returning here keeps the null result below from also firing.
                    return;
                }
            }

            NewURLFragment fragment = (NewURLFragment) f;
            if (fragment.getWebView() != null) {
                ((NewURLFragment) f).getWebView().fireQRCodeResult(null, null);
            }
        }
    }


    public void clearQRScannerCallback() {
        Fragment f = getFragmentNew(m_lastSelectedTappId);
        if (f != null && f instanceof NewURLFragment) {
            if (((NewURLFragment) f).getWebView() != null) {
                ((NewURLFragment) f).getWebView().clearQRScannerCallback();
            }
        }
    }

    /**
     * Unlike onActivityResult, no geo location is passed along with the result.
     */
    public void sendQRScannerResult(String result) {
        Fragment f = getFragmentNew(m_lastSelectedTappId);
        if (f != null && f instanceof NewURLFragment) {
            NewURLFragment fragment = (NewURLFragment) f;
            if (fragment.getWebView() != null) {
                ((NewURLFragment) f).getWebView().fireQRCodeResult(result, null);
            }
        }
    }

    /**
     * @return Gibt an ob die WebView zurück navigiert hat [true] oder nicht [false]
     */
    public boolean onBackPressed() {
        // Only the selected tapp's web history is consulted; false leaves the back press for the
        // caller to handle.
        Fragment f = getFragmentNew(m_lastSelectedTappId);
        if (f instanceof NewURLFragment) {
            NewURLFragment fragment = (NewURLFragment) f;
            if (fragment.getWebView() != null) {
                if (fragment.getWebView().canGoBack()) {
                    ((NewURLFragment) f).getWebView().goBack();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     *
     * @param tab
     * @param parameter
     * @param refresh
     *
     * Selects the {@link Tab} and opens it. It will be checked if the Tapp needs to reload
     * or if there is any parameter that has to be send via call. Otherwise there will be no changes for the Tapp.
     */
    public void selectTapp(final Tab tab, String parameter, boolean refresh) {
        if (tab == null) {
            return;
        }

        // Looks up the fragment of the requested tab, not of the selected one; without a web
        // fragment, a web view or a URL, the tapp is only shown.
        Fragment f = getFragmentNew(tab.getTappID());
        if (f instanceof NewURLFragment) {
            final ChaynsWebView webView = ((NewURLFragment) f).getWebView();
            if (webView == null) {
                onPageSelectedNew(tab.getTappID());
                return;
            }
            // True when a parameter is given or a refresh is requested; it is used only if no tapp
            // action callback consumes the URL.
            boolean hasAdditionalParams = false;

            // reload examination.
            if (parameter != null || refresh) {
                hasAdditionalParams = true;
            }

            // set the new [@ parameter].
            webView.setAdditionalParams(parameter != null ? parameter : "");

            if (webView.getUrl() == null) {
                onPageSelectedNew(tab.getTappID());
                return;
            }

            try {
                Uri url = Uri.parse(webView.getUrl());

                // remove [&, ?] from beginning of the parameters.
                String params = parameter != null ? (parameter.startsWith("?") || parameter.startsWith("&")) ? parameter.substring(1) : parameter : null;

                Uri uri = new Uri.Builder()
                        .scheme(url.getScheme())
                        .authority(url.getAuthority())
                        .path(url.getPath())
                        .encodedQuery(params)
                        .fragment(url.getFragment())
                        .build();

                // Returns [false] if no tapp action callback handled the url.
                boolean loaded = webView.executeTappActionCallBack(uri);
                // Unhandled: force a full reload on the next load if a parameter or a refresh was
                // requested.
                if (loaded == false) {
                    webView.setForceReloadOnNextLoad(hasAdditionalParams);
                }else{
                    // The parameter has been handled, so remove it from the tapp's url parameters.
                    SlitteApp.removeTappURLParam(tab.getTappID());
                }

                // executes the required changes on the page [select tapp].
                onPageSelectedNew(tab.getTappID());

                // If the call was not handled, reload the tapp with the new parameter.
                if (loaded == false && parameter != null) {
                    // A refresh with no parameter only sets the force flag above and does not
                    // reload here.
                    webView.reload();
                }
            } catch (Exception e) {
                // If the exception comes before onPageSelectedNew, the tapp is not selected.
                e.printStackTrace();
            }
        } else {
            onPageSelectedNew(tab.getTappID());
        }
    }

    /**
     *
     * @param tappId
     * Selects and opens the Tapp with the required [tappID].
     */
    protected void onPageSelectedNew(int tappId) {
        // Read before it is overwritten, so the listener receives both the new and the previous id
        // and fragment.
        int lastTapId = m_lastSelectedTappId;

        // Unknown tapp ids change nothing; this also guards setFragmentNew, which dereferences the
        // Tab it looks up.
        if (TabManager.getINSTANCE().getTapp(tappId) == null) {
            return;
        }

        m_lastSelectedTappId = tappId;

        Fragment newFragment = setFragmentNew(tappId);

        // Falls back to an existing fragment if the subclass returned none.
        if (newFragment == null) {
            newFragment = getFragmentNew(tappId);
        }

        Fragment oldFragment = getFragmentNew(lastTapId);

        // m_onpageChanged must already be set by init; the listener is skipped when no fragment
        // exists for the id.
        if (newFragment != null) {
            m_onpageChanged.onPageChanged(newFragment, oldFragment, m_lastSelectedTappId, lastTapId);
        }
    }

    public int getCurrentTappId() {
        return m_lastSelectedTappId;
    }

    /**
     *
     * @param tab
     * @param holder
     * Save the WebButtons from chayns in the {@link ActionBarWebButtonManager} under the tappId, or remove them if holder is null
     */
    public void onSaveWebButton(Tab tab, ActionBarWebButtonManager.WebButtonDataHolder holder) {
        if (tab == null) {
            return;
        }

        Fragment f = getFragmentNew(tab.getTappID());
        if (f instanceof NewURLFragment) {
            NewURLFragment fragment = (NewURLFragment) f;

            if (fragment.getWebView() == null) {
                return;
            }

            // Stores or removes the buttons only when the web view is tagged with an equal Tab, so
            // buttons reported for a web view now showing another tab are ignored.
            if (fragment.getWebView().getTag() instanceof Tab && ((Tab) fragment.getWebView().getTag()).equals(tab)) {
                if (holder != null) {
                    ActionBarWebButtonManager.getInstance().putItem(tab.getTappID(), holder);
                } else {
                    ActionBarWebButtonManager.getInstance().removeItem(tab.getTappID());
                }
            }
        }
    }

    public void pullToRefresh(final boolean _on) {
        Fragment f = getFragmentNew(m_lastSelectedTappId);
        if (f instanceof NewURLFragment) {
            final NewURLFragment fragment = (NewURLFragment) f;
            if (fragment.getRefreshableView() != null) {
                // Posted to the view's message queue so setEnabled runs on the UI thread, whatever
                // thread calls pullToRefresh.
                fragment.getRefreshableView().post(new Runnable() {
                    @Override
                    public void run() {
                        fragment.getRefreshableView().setEnabled(_on);
                    }
                });
            }
        }
    }

    public boolean isPTREnabled() {
        Fragment f = getFragmentNew(m_lastSelectedTappId);
        if (f instanceof NewURLFragment) {
            NewURLFragment fragment = (NewURLFragment) f;
            if (fragment.getRefreshableView() != null) {
                return fragment.getRefreshableView().getRefreshableViewEnabled();
            }
        }
        return false;
    }

    public void createShortcut() {
        Fragment f = getFragmentNew(m_lastSelectedTappId);
        // Dereferences getArguments; the parcelable read may be null and is handed to
        // ShortcutBuilder unchanged.
        if (f != null) {
            Tab tab = f.getArguments().getParcelable("TAB_ARGS_PARCEL");
            ShortcutBuilder.createShortcut(tab);
        }
    }

    public boolean startExclusiveView(Activity activity, Tab tab) {
        if (activity == null || tab == null) {
            return false;
        }

        // Only tabs whose layout options request EXCLUSIVE view open in ExclusiveActivity; the
        // result is false if the tab is not exclusive or starting the activity throws.
        if (tab.getLayoutOptions().getViewMode() == LayoutOptions.ViewModes.EXCLUSIVE) {
            try {
                Intent exclusiveIntent = new Intent(activity, ExclusiveActivity.class);
                exclusiveIntent.putExtra("INTENT_EXTRA_TAPP", tab);
                activity.startActivity(exclusiveIntent);
                return true;
            } catch (Exception e) {
                return false;
            }
        } else {
            return false;
        }
    }

    public Fragment getCurrentFragment() {
        return getFragmentNew(m_lastSelectedTappId);
    }

    public int getLastSelectedTappId() {
        return m_lastSelectedTappId;
    }

    /**
     * Changes the selection without creating, showing or notifying; later forwarding calls act on
     * the fragment for this id.
     */
    public void setLastSelectedTappId(int tappId) {
        m_lastSelectedTappId = tappId;
    }

    /**
     * Called after each selection that yields a fragment; oldFragmentNew is null when the previous
     * id has no fragment.
     */
    public interface OnPageChanged {
        void onPageChanged(Fragment newFragmentNew, Fragment oldFragmentNew, final int tappIdNew, final int tappIdOld);
    }

    /**
     * Reports that an update is needed whatever lists are passed.
     */
    public boolean checkIfUpdateNeeded(ArrayList<Tab> tabs, ArrayList<Tab> tabs1) {
        return true;
    }
}
