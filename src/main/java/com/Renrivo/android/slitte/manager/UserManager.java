/*
 * Works out the app-icon badge number by summing the suffix badges of the tabs known to
 * TabManager, and pushes it to the launcher through BadgeUtils.
 */
package com.Renrivo.android.slitte.manager;

import android.content.Context;

import com.Renrivo.android.chayns.api.models.Suffix;
import com.Renrivo.android.chayns.api.models.Tapp;
import com.Renrivo.android.chayns.api.models.View;
import com.Renrivo.android.helpers.BadgeUtils;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.Tab;

public class UserManager {

    private static UserManager INSTANCE;

    public static UserManager getINSTANCE() {
        if (INSTANCE == null) {
            INSTANCE = new UserManager();
        }
        return INSTANCE;
    }

    void setIconBadge() {
        final int messageCount = getBadgeCount();
        final Context context = SlitteApp.getAppContext();
        // A count of zero or less clears the badge instead of showing a number.
        if (messageCount <= 0) {
            BadgeUtils.clearBadge(context);
        } else {
            BadgeUtils.setBadge(context, messageCount);
        }
    }


    public int getBadgeCount() {
        TabManager tm = TabManager.getINSTANCE();
        int msgCount = 0;

        tm.getTapp(259887);
        Tab appTab = tm.getTapp(-10);
        // When tab -10 exists and its type has the REPLACEWITHUSERNAME bit set, only that tab and
        // tab 58585 are counted; otherwise every tab from getTappsFlat adds its share.
        if (appTab != null && (appTab.getType() & Tapp.TAPP_TYPE.REPLACEWITHUSERNAME.getValue()) > 0) {
            msgCount += getTabBadgeCount(appTab);
            msgCount += getTabBadgeCount(tm.getTapp(58585));
        } else {
            for (Tab tab : tm.getTappsFlat()) {
                msgCount += getTabBadgeCount(tab);
            }
        }
        return msgCount;
    }

    /**
     * An icon suffix counts as 1 whatever its text. A text suffix counts only when its type is
     * non-zero and the text parses as an integer: "5" with type 1 gives 5, while "9+" fails to
     * parse, prints a stack trace and gives 0. A missing tab, suffix or value gives 0.
     */
    private int getTabBadgeCount(Tab tab) {
        if (tab == null)
            return 0;

        Suffix suffix = tab.getSuffix();
        int msgCount = 0;
        if (suffix == null)
            return 0;

        if (suffix.getIcon() != null && suffix.getIcon().getValue() != null)
            return 1;

        if (suffix.getText() == null || suffix.getText().getValue() == null)
            return 0;

        Integer type = suffix.getType();
        if (type == null)
            type = 0;

        if (type == 0)
            return 0;

        try {
            msgCount += Integer.parseInt(suffix.getText().getValue());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return msgCount;
    }


}
