package com.Renrivo.android.slitte.manager;

import android.util.SparseArray;

import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.slitte.web.ChaynsWebView;

/**
 * Keeps the caption button (action bar web button) that each tapp's page asked for, by tapp id.
 */
public class ActionBarWebButtonManager {

    /**
     * Created on the first getInstance call and kept for the app's life.
     */
    private static ActionBarWebButtonManager m_instance;

    /**
     * One holder per tapp id; putItem for the same id replaces the earlier holder.
     */
    private final SparseArray<WebButtonDataHolder> m_items = new SparseArray<>();

    public static ActionBarWebButtonManager getInstance() {
        if (m_instance == null) {
            m_instance = new ActionBarWebButtonManager();
        }
        return m_instance;
    }

    public void putItem(int tappId, WebButtonDataHolder holder) {
        m_items.put(tappId, holder);
    }

    public void removeItem(int tappId) {
        m_items.remove(tappId);
    }

    public WebButtonDataHolder getItem(int tappId) {
        // Null when the tapp has no button.
        return m_items.get(tappId);
    }

    /**
     * A caption button: its text, and what a click runs: the page's JavaScript method (##captionbutton=text,method##)
     * or the callback of the chayns call that showed it.
     */
    public class WebButtonDataHolder {
        /**
         * Holder is an inner class, so it is created through a manager: getInstance().new
         * WebButtonDataHolder().
         */
        public String strButtonText;
        public String strMethodeName;
        public ChaynsWebView webView;
        public Callback<Void> callback;
    }
}
