package com.Renrivo.android.chayns.calls.data.push;

/**
 * The "tp1" part of a push payload: where the push leads (location, tapp, URL), its image and its actions.
 */
public class JsonPushTp1Model {

    private String uid;
    private String locationId;
    /**
     * The IDs stay strings as in the payload and are not parsed.
     */
    private String tappId;
    private String url;
    private JsonPushTp1Icon image;
    /**
     * This is null when the payload has no actions, so check it before iterating.
     */
    private JsonPushAModel[] actions;

    public String getUid() {
        return uid;
    }

    public String getLocationId() {
        return locationId;
    }

    public String getTappId() {
        return tappId;
    }

    public String getUrl() {
        return url;
    }

    public JsonPushTp1Icon getImage() {
        return image;
    }

    public JsonPushAModel[] getActions() {
        return actions;
    }

    /**
     * Image of a push: type 0 = picture, 1 = round icon.
     */
    public static class JsonPushTp1Icon {

        private String url;
        /**
         * This is 0 when omitted, so a missing type reads as a picture.
         */
        private int type;

        public String getUrl() {
            return url;
        }

        public int getType() {
            return type;
        }
    }
}
