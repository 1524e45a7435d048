package com.Renrivo.android.slitte.json.push;

import com.Renrivo.android.chayns.calls.data.push.JsonPushAPSModel;
import com.Renrivo.android.chayns.calls.data.push.JsonPushTp1Model;

/**
 * The "payload" of a push message (Gson), with the id of the notification that shows it and its index
 * among the shown notifications.
 */
public class JsonPushKeyModel {

    private static int s_lastPushId;

    private JsonPushTp1Model tp1;
    private JsonPushAPSModel aps;
    /** "type;argument" */
    private String t;
    private String title;
    private int pushId;
    private int index;

    public JsonPushTp1Model getTp1() {
        return tp1;
    }

    public JsonPushAPSModel getAps() {
        return aps;
    }

    public String getT() {
        return t;
    }

    public String getTitle() {
        return title;
    }

    public int getPushId() {
        return pushId;
    }

    /**
     * Gives the push a notification id of its own.
     */
    public void setPushId() {
        // s_lastPushId is shared by all instances, so it is updated under the class lock.
        synchronized (JsonPushKeyModel.class) {
            // The mask drops the sign bit, so the id is never negative.
            int id = (int) (System.currentTimeMillis() & Integer.MAX_VALUE);
            // The id is always above the last one. Two pushes in the same millisecond, with last
            // 1000 and now 1000, get 1000 and then 1001.
            s_lastPushId = id > s_lastPushId ? id : s_lastPushId + 1;
            pushId = s_lastPushId;
        }
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
