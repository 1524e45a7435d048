/*
 * Forwards startIndex and both picture lists unchanged to the call interface's image viewer.
 * PictureItem is a read-only holder for one picture's url, dataUrl, title and description.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

import java.util.ArrayList;

/**
 * Shows pictures (urls, or items with title and description) in the image viewer, starting at startIndex.
 */
public class ShowPictureCall extends BaseChaynsCall {

    /**
     * Java default 0, the first picture, unless set. Neither list is required, so either may be
     * passed on as null.
     */
    private int startIndex;
    private ArrayList<String> urls;
    private ArrayList<PictureItem> items;

    @Override
    public void call(BaseCallsInterface bci) {
        bci.getCallInterface().showImageViewer(startIndex, urls, items);
    }

    public static class PictureItem {
        private String url;
        private String dataUrl;
        private String title;
        private String description;

        public String getUrl() {
            return url;
        }

        public String getDataUrl() {
            return dataUrl;
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }
    }
}
