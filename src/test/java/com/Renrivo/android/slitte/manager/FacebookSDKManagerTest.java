/*
 * Brings up the Facebook SDK and Stetho through the app's manager for the Robolectric application.
 * It then checks that the SDK reports itself initialised with the application id from the app's
 * string resources.
 */
package com.Renrivo.android.slitte.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.FacebookSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FacebookSDKManagerTest {

    /** The app start: the SDK comes up with the manifest's app id, and Stetho starts beside it. */
    @Test
    public void sdkInitializeStartsTheSdkWithTheManifestsAppId() {
        FacebookSDKManager manager = FacebookSDKManager.get(RuntimeEnvironment.getApplication());

        // sdkInitialize has to run before isInitialized and getApplicationId are read below.
        manager.sdkInitialize();
        manager.stethoInitializeWithDefaults();

        assertTrue(manager.isInitialized());
        assertEquals(RuntimeEnvironment.getApplication().getString(com.Renrivo.android.slitte.R.string.facebook_app_id), FacebookSdk.getApplicationId());
    }
}
