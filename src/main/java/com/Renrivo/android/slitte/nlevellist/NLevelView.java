package com.Renrivo.android.slitte.nlevellist;

import android.view.View;

/**
 * Builds the row view of an entry of the multi-level list.
 */
public interface NLevelView {

    /**
     * Called each time the adapter asks for the row. It may return null.
     */
    View getView(NLevelItem item);
}
