/*
 * Checks that SlitteURLHelper.replaceURLParams fills the placeholders of a tapp URL with values
 * from the app, the device and the preferences. Any placeholder it does not know ends as an empty
 * value.
 */
package com.Renrivo.android.helpers;

import static org.junit.Assert.assertEquals;

import com.Renrivo.android.slitte.AppReset;
import com.Renrivo.android.slitte.utils.Preferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The placeholders of tapp URLs: the app's and device's values, whatever their case; unknown ones are dropped. */
@RunWith(RobolectricTestRunner.class)
public class UrlPlaceholdersTest {

    @Rule
    public final AppReset reset = new AppReset();

    @Test
    public void placeholdersAreFilledInAndTheRestRemoved() {
        // Placeholders carrying "=value", such as waitcursor=20, end empty as well. Latitude is
        // -1.0 while no location is saved.
        assertEquals("https://site.example/?v=1&site=77890-12345&loc=60021&os=Android&pro=0&lat=-1.0&name=Slitte&wait=&admin=0&x=",
                SlitteURLHelper.replaceURLParams("https://site.example/?v=##version##&site=##SiteId##&loc=##locationId##&os=##OS##"
                        + "&pro=##proflag##&lat=##latitude##&name=##appname##&wait=##waitcursor=20##&admin=##adminmode##&x=##whatever##"));
        Preferences.setPreference(RuntimeEnvironment.getApplication(), "PREF_LOCATION_LAT", "52.1");
        Preferences.setPreference(RuntimeEnvironment.getApplication(), "PREF_ACCOUNT_PRIVATE_PERSONID", "131-40235");
        // After saving a latitude and a person id, the upper-case LATITUDE and lower-case personid
        // placeholders both take the saved values.
        assertEquals("?lat=52.1&p=131-40235&c=&l=", SlitteURLHelper.replaceURLParams("?lat=##LATITUDE##&p=##personid##&c=##captionbutton=a##&l=##unknown##"));
    }
}
