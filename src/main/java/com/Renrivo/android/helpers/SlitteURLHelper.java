/*
 * Expands ##name## placeholders in a URL with values for the device, the app, the logged-in user,
 * the stored location and the settings. Every pattern matches case-insensitively through (?i). The
 * final pass strips any ##…## token still left, so each specific replacement has to run before
 * that pass. Null input returns null.
 */
package com.Renrivo.android.helpers;

import android.os.Build;
import android.text.TextUtils;

import com.Renrivo.android.DeviceIdentifierLibrary.DeviceIdentifier;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.manager.SettingsManager;
import com.Renrivo.android.slitte.utils.Preferences;
import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogData;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Matcher;

public enum SlitteURLHelper {
    INSTANCE;

    private static final String TAG = SlitteURLHelper.class.getName();

    /**
     * Ersetzt im String wichtige Platzhalter, zum Teil nur aus Kompatibilitätsgründe
     */
    public static String replaceURLParams(String url) {
        Log.v(TAG, "replaceURLParams");
        if (url != null) {
            Log.v(TAG, "replaceURLParams", new LogData().add("old urls", url));
            url = url.equals(SettingsManager.getINSTANCE().getLoginDialogUrl() + "&initialHidden") ? url : url;
            url = url.replaceAll("(?i)##proflag##", "0");
            String udid = DeviceIdentifier.getDeviceIdentifier(SlitteApp.getAppContext());
            // A null replacement would make replaceAll throw, so a missing identifier becomes an
            // empty string.
            udid = udid != null ? udid : "";
            url = url.replaceAll("(?i)##udid##", udid);
            // The same device identifier fills both the udid and tid placeholders.
            url = url.replaceAll("(?i)##tid##", udid);
            url = url.replaceAll("(?i)##version##", String.valueOf(StaticMethods.getVersionCode(SlitteApp.getAppContext())));
            try {
                // The app name is URL-encoded as UTF-8. If encoding throws, the placeholder stays
                // and is removed by the final strip.
                url = url.replaceAll("(?i)##appname##", URLEncoder.encode(SlitteApp.getAppContext().getString(R.string.location_name), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            url = url.replaceAll("(?i)##iosversion##", String.valueOf(Build.VERSION.SDK_INT));
            // Joins the two site id string resources with a '-'.
            url = url.replaceAll("(?i)##siteid##", SlitteApp.getAppContext().getString(R.string.site_id1) + "-" + SlitteApp.getAppContext().getString(R.string.site_id2));
            url = url.replaceAll("(?i)##locationId##", String.valueOf(SlitteApp.getAppContext().getResources().getInteger(R.integer.locationid)));

            String facebookName = LoginManager.getInstance().getFirstName();
            String facebookUserName = LoginManager.getInstance().getLastName();

            facebookName = facebookName != null ? facebookName : "";
            facebookUserName = facebookUserName != null ? facebookUserName : "";

            // quoteReplacement makes '$' and '\' in the name literal; without it they would be
            // read as group references or escapes.
            url = url.replaceAll("(?i)##facebookname##", Matcher.quoteReplacement(facebookName));
            // The full-name placeholder becomes empty only when both names are empty. If only one
            // name is present it keeps the space, as in "Ann ".
            url = TextUtils.isEmpty(facebookName) && TextUtils.isEmpty(facebookUserName) ?
                    url.replaceAll("(?i)##FacebookUsername##", "") :
                    url.replaceAll("(?i)##FacebookUsername##", Matcher.quoteReplacement(facebookName + " " + facebookUserName));

            String personid = LoginManager.getInstance().getFBID();
            personid = personid != null ? personid : "";

            String fbTokken = LoginManager.getInstance().getFBAccessToken();
            fbTokken = fbTokken != null ? fbTokken : "";

            url = url.replaceAll("(?i)##fbtoken##", fbTokken);
            url = SettingsManager.getINSTANCE().getFacebookID() != null ? url.replaceAll("(?i)##fbPageId##", SettingsManager.getINSTANCE().getFacebookID()) : url.replaceAll("(?i)##fbPageId##", "");
            url = url.replaceAll("(?i)##os##", "Android");
            url = url.replaceAll("(?i)##colorscheme##", "" + SlitteApp.getColorSchemeID(SlitteApp.getDefaultColorSchemeColor()));
            url = url.replaceAll("(?i)##personid##",
                    Preferences.getPreference(SlitteApp.getAppContext(), "PREF_ACCOUNT_PRIVATE_PERSONID", ""));
            url = url.replaceAll("(?i)##facebookid##", personid);
            url = url.replaceAll("(?i)##facebookconnect##", "");
            url = url.replaceAll("(?i)##norefresh##", "");
            url = url.replaceAll("(?i)##displaysize##", Double.toString(StaticMethods.getDisplaySize(SlitteApp.getAppContext())));
            // Removes waitcursor tokens with any run of digits, such as ##waitcursor=500##.
            url = url.replaceAll("(?i)##waitcursor=\\d*##", "");
            // The non-greedy .*? stops at the first closing ##, so only one captionbutton token is
            // removed per match.
            url = url.replaceAll("(?i)##captionbutton=.*?##", "");

            url = url.replaceAll("(?i)##usenfc##", "");
            url = url.replaceAll("(?i)##facebook-tobitcardlink##", "");
            url = url.replaceAll("(?i)##pro##", "0");
            // With no stored location, both longitude and latitude become "-1.0".
            url = url.replaceAll("(?i)##longitude##", Preferences.getPreference(SlitteApp.getAppContext(), "PREF_LOCATION_LONG", "-1.0"));
            url = url.replaceAll("(?i)##latitude##", Preferences.getPreference(SlitteApp.getAppContext(), "PREF_LOCATION_LAT", "-1.0"));
            url = url.replaceAll("(?i)##tobituserid##", LoginManager.getInstance().getTobitUserID() + "");
            url = url.replaceAll("(?i)##adminmode##", SlitteApp.isInUACGroup(1, true) ? "1" : "0");
            // The mask drops the alpha byte and %06X pads to six hex digits, so 0xFF336699 becomes
            // "336699".
            url = url.replaceAll("(?i)##color##", String.format("%06X", (0xFFFFFF & SlitteApp.getDefaultColorSchemeColor())));

            String lang = LocaleHelper.getCustomLanguage(SlitteApp.getAppContext());
            lang = lang != null ? lang : "";
            url = url.replaceAll("(?i)##lang##", lang);

            url = url.replaceAll("(?i)##fontid##", SettingsManager.getINSTANCE().getFont() + "");

            // The non-greedy match removes each leftover token separately, so text between two
            // tokens is kept.
            url = url.replaceAll("##(.*?)##", "");

            Log.v(TAG, "replaceURLParams", new LogData().add("new url", url));
            return url;
        }
        return null;
    }
}
