/*
 * Keeps one lazily created instance that parses the JSON stored under the preference key
 * PREF_WEBVIEW_RESOURCES into WebviewResources with Gson, and re-reads it whenever an
 * OnWebviewResourcesChanged event reaches it through the event bus. Lookups scan the loaded list
 * for a resource whose URL matches the given name.
 */
package com.Renrivo.android.slitte.manager;

import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.WebviewResource;
import com.Renrivo.android.slitte.data.model.WebviewResources;
import com.Renrivo.android.slitte.events.OnWebviewResourcesChanged;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.google.gson.Gson;
import com.squareup.otto.Subscribe;

public class ResourceManager {

    private static ResourceManager INSTANCE;

    private WebviewResources m_wvResources;

    private ResourceManager() {
        loadWebviewResources();

        // Reload events arrive only after getINSTANCE or Builder.build has created the instance.
        EventBus.getInstance().register(this);
    }

    public static ResourceManager getINSTANCE() {
        return INSTANCE == null ? INSTANCE = new ResourceManager() : INSTANCE;
    }

    public void clearINSTANCE() {
        INSTANCE = null;
    }

    @Subscribe
    public void onWebviewRessourcesChanged(OnWebviewResourcesChanged evt) {
        loadWebviewResources();
    }

    public WebviewResource getResource(String name) {
        if (name != null && m_wvResources != null && m_wvResources.getResources() != null && m_wvResources.getResources().size() > 0) {
            for (WebviewResource resource : m_wvResources.getResources()) {
                // Matching ignores case, and the first matching entry wins when several share a
                // URL.
                if (name.equalsIgnoreCase(resource.getUrl())) {
                    return resource;
                }
            }
        }
        return null;
    }

    private void loadWebviewResources() {
        String ressources = Preferences.getPreference(SlitteApp.getAppContext(), "PREF_WEBVIEW_RESOURCES", null);
        // A missing preference clears earlier resources, so getResource returns null afterwards.
        if (ressources != null) {
            m_wvResources = new Gson().fromJson(ressources, WebviewResources.class);
        } else {
            m_wvResources = null;
        }
    }

    public static class Builder {
        public static void build() {
            getINSTANCE();
        }
    }
}
