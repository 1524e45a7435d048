package com.Renrivo.android.chayns.calls.data.push;

/**
 * An action of a push notification: the button it belongs to (-1 = a tap on the notification), what it does
 * (1 open, 2 post in the background, 3 post and maybe open) and the URL it posts to.
 */
public class JsonPushAModel {

    /**
     * -1 remains when the payload omits the field. For buttonId it means a tap on the notification
     * itself.
     */
    private int buttonId = -1;
    /**
     * -1 means the payload gave no action type.
     */
    private int actionType = -1;
    private String url;

    public int getButtonId() {
        return buttonId;
    }

    public int getActionType() {
        return actionType;
    }

    public String getUrl() {
        return url;
    }
}
