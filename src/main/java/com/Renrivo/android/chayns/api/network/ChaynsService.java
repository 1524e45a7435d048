/*
 * Each method becomes one HTTP call that runs on the calling thread. A network failure or a
 * non-2xx status throws RetrofitError instead of returning a value. The read calls map the JSON
 * into a subclass of the BaseResponse envelope. The write calls return the raw Retrofit Response,
 * so their body is not parsed. Path parameters are filled in from the int arguments.
 */
package com.Renrivo.android.chayns.api.network;

import com.Renrivo.android.chayns.api.models.MyChaynsPushContents;
import com.Renrivo.android.chayns.api.models.PushSetting;
import com.Renrivo.android.chayns.api.models.request.DeviceTokenRequest;
import com.Renrivo.android.chayns.api.models.response.AdResponse;
import com.Renrivo.android.chayns.api.models.response.BeaconResponse;
import com.Renrivo.android.chayns.api.models.response.ChaynsCaptionResponse;
import com.Renrivo.android.chayns.api.models.response.ChaynsIDContentByIDResponse;
import com.Renrivo.android.chayns.api.models.response.ChaynsIDResponse;
import com.Renrivo.android.chayns.api.models.response.DeviceSettingsResponse;
import com.Renrivo.android.chayns.api.models.response.LocationSettingsResponse;
import com.Renrivo.android.chayns.api.models.response.MyChaynsPushResponse;
import com.Renrivo.android.chayns.api.models.response.PushSettingsResponse;
import com.Renrivo.android.chayns.api.models.response.ResourcesResponse;
import com.Renrivo.android.chayns.api.models.response.TappSuffixesResponse;
import com.Renrivo.android.chayns.api.models.response.TappsResponse;
import com.Renrivo.android.chayns.api.models.response.UserResponse;

import java.util.List;

import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;

/**
 * The chayns API (Retrofit 1, synchronous), relative to {@link ServerURL#getAPIURL}.
 */
public interface ChaynsService {

    @GET("/device/settings")
    DeviceSettingsResponse getDeviceSettings();

    /**
     * Sends the whole list as the JSON body and returns the raw Response instead of an envelope.
     */
    @PUT("/device/pushsettings")
    Response saveDevicePushSettings(@Body List<PushSetting> pushSettings);

    /**
     * Posts the token wrapped as {"token": …}.
     */
    @POST("/device/token")
    Response saveDeviceToken(@Body DeviceTokenRequest request);

    @GET("/location/settings")
    LocationSettingsResponse getLocationSettings();

    /**
     * Retrofit fills {locationID} with the int's decimal form; for example, 42 gives
     * /locations/42/tapps.
     */
    @GET("/locations/{locationID}/tapps")
    TappsResponse getTapps(@Path("locationID") int locationID);

    /**
     * Reuses the list envelope of getTapps for a single tapp id.
     */
    @GET("/tapps/{tappID}")
    TappsResponse getTapp(@Path("tappID") int tappID);

    @GET("/locations/{locationID}/suffixes")
    TappSuffixesResponse getTappSuffixes(@Path("locationID") int locationID);

    /**
     * Reuses the list envelope of getTappSuffixes for a single tapp id.
     */
    @GET("/tapps/{tappID}/suffix")
    TappSuffixesResponse getTappSuffix(@Path("tappID") int tappID);

    /**
     * Which user comes back depends on the bearer token the client adds. Without a token, no
     * Authorization header is sent.
     */
    @GET("/user")
    UserResponse getUser();

    @GET("/user/pushsettings")
    PushSettingsResponse getUserPushSettings();

    /**
     * Counterpart of getUserPushSettings: it PUTs the list back and returns the raw Response.
     */
    @PUT("/user/pushsettings")
    Response saveUserPushSettings(@Body List<PushSetting> pushSettings);

    @GET("/chaynsid/{locationID}/area")
    ChaynsIDResponse getChaynsIDArea(@Path("locationID") int locationID);

    @GET("/chaynsid/content/{id}")
    ChaynsIDContentByIDResponse getChaynsIDContentId(@Path("id") int id);

    @GET("/chaynsid/caption/{id}")
    ChaynsCaptionResponse getUserChaynsCaption(@Path("id") int id);

    @GET("/locations/{locationID}/resources")
    ResourcesResponse getResources(@Path("locationID") int locationID);

    @GET("/locations/{locationID}/ads")
    AdResponse getAds(@Path("locationID") int locationID);

    @GET("/beacons/{id}")
    BeaconResponse getBeacons(@Path("id") int id);

    /**
     * Returns the site's push choices as an array of MyChaynsPushContents inside the envelope.
     */
    @GET("/mychayns/push/{siteID}")
    MyChaynsPushResponse getMyChaynsPush(@Path("siteID") int siteID);

    /**
     * Sends the array as the JSON body; each entry carries its siteId, locationId and enabled
     * flag.
     */
    @PUT("/mychayns/push")
    Response saveMyChaynsPush(@Body MyChaynsPushContents[] pushContents);
}
