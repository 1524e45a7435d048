package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

/**
 * Pins a launcher shortcut: to the page's own tapp (shortName, params: the icon's image URL), or, when siteID, TappID,
 * urlString or base64Icon is given, to that site, tapp and target under name (icon: base64 PNG).
 */
public class CreateTappShortcutCall extends BaseChaynsCall {

    private String shortName;
    private String params;
    private String siteID;
    private Integer TappID;
    private String urlString;
    private String name;
    private String base64Icon;

    @Override
    public void call(BaseCallsInterface bci) {
        // Any one of these four keys selects the site shortcut. name alone does not, so name given
        // without them is ignored and shortName and params are used instead.
        if (siteID != null || TappID != null || urlString != null || base64Icon != null) {
            bci.getCallInterface().createShortcut(siteID, TappID, urlString, name, base64Icon);
        } else {
            bci.getCallInterface().createTappShortcut(shortName, params);
        }
    }
}
