package com.Renrivo.android.slitte.fragments.base;

/**
 * What a tapp's fragment tells its host about the scrolling of its web view (ActionBarManager, SlitteActivity).
 */
public interface OnTappScrollInterface {

    /**
     * @param deltaY  distance scrolled since the last call, positive towards the top of the page
     * @param scrollY where the web view is scrolled to
     */
    void onTappScroll(int deltaY, int scrollY);

    void showActionBar();

    /**
     * Returns a float, unlike the int scrollY passed to onTappScroll.
     */
    float getScrollY();
}
