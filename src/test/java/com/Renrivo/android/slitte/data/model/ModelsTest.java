/*
 * Checks that the data models keep their values through a Parcel, through Gson, or through a
 * JSONObject. Album and SliderImage are written into one parcel and read back in order.
 * AppModeSettings are read from partial JSON and keep their defaults. WebviewResources are stored
 * and read back as JSON. An AirdentifyStatusResponse is built from JSON with and without a range.
 */
package com.Renrivo.android.slitte.data.model;

import android.os.Parcel;

import com.Renrivo.android.chayns.api.models.Resource;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ModelsTest {

    private static final Gson GSON = new Gson();

    @Test
    public void albumsAndSliderImagesRoundTripThroughAParcel() {
        Album album = new Album(12, "Summer", "At the lake");
        album.setImages(Arrays.asList("https://site.example/1.jpg", "https://site.example/2.jpg"));
        // Both models go into one parcel; after rewinding to 0 they must be read back in the order
        // they were written.
        Parcel parcel = Parcel.obtain();
        album.writeToParcel(parcel, 0);
        // A slider image with only a data URL, so its URL has to come back null.
        new SliderImage(null, null, null, "data:image/png;base64,AAAA").writeToParcel(parcel, 0);
        parcel.setDataPosition(0);

        Album albumCopy = Album.CREATOR.createFromParcel(parcel);
        assertEquals(12, albumCopy.getId());
        assertEquals("At the lake", albumCopy.getDescription());
        assertEquals(album.getImages(), albumCopy.getImages());
        SliderImage image = SliderImage.CREATOR.createFromParcel(parcel);
        assertNull(image.getUrl());
        assertEquals("data:image/png;base64,AAAA", image.getDataUrl());
        parcel.recycle();
    }

    @Test
    public void appModeSettingsKeepTheirDefaultsForWhatIsNotStored() {
        // Only enabled and password are stored; tappId -1, tapCount 10, automaticClose 30 and
        // automaticReload 0 are the defaults asserted below.
        AppModeSettings settings = GSON.fromJson("{\"enabled\":true,\"password\":\"1234\"}", AppModeSettings.class);
        assertTrue(settings.isEnabled());
        assertEquals(-1, settings.getTappId());
        assertEquals(10, settings.getTapCount());
        assertEquals(30, settings.getAutomaticClose());
        assertEquals(0, settings.getAutomaticReload());

        settings.setNfcAlwaysEnabled(true);
        // The NFC flag set in code survives writing to JSON and reading back.
        assertTrue(GSON.fromJson(GSON.toJson(settings), AppModeSettings.class).isNFCAlwaysEnabled());
    }

    @Test
    public void webviewResourcesAreStoredWithTheTypeTheyWereServedAs() {
        // Built from the API's Resource; the mime type is not in that JSON and is set separately.
        WebviewResource resource = new WebviewResource(GSON.fromJson(
                "{\"id\":7,\"url\":\"https://site.example/app.js\",\"timestamp\":1700000000}", Resource.class));
        resource.setMimeType("application/javascript");
        // 1700000300 is the first constructor argument and the timestamp read back below, distinct
        // from the resource's own 1700000000.
        String stored = GSON.toJson(new WebviewResources(1700000300, 0, new ArrayList<>(Collections.singletonList(resource))));

        WebviewResources resources = GSON.fromJson(stored, WebviewResources.class);
        assertEquals(1700000300, resources.getTimestamp());
        WebviewResource copy = resources.getResources().get(0);
        assertEquals(7, copy.getId());
        assertEquals("https://site.example/app.js", copy.getUrl());
        // The source JSON has no download URL, so none is stored.
        assertNull(copy.getDownloadUrl());
        assertEquals(1700000000L, copy.getTimestamp());
        assertEquals("application/javascript", copy.getMimeType());
    }

    @Test(expected = JSONException.class)
    public void anAnswerWithoutRangeIsNoAirdentifyStatus() throws JSONException {
        assertEquals(3, new AirdentifyStatusResponse(new JSONObject("{\"range\":3}")).getRange());
        new AirdentifyStatusResponse(new JSONObject("{\"error\":\"unknown person\"}"));
    }
}
