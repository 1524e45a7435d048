package com.Renrivo.android.chayns.api.network;

import android.content.Context;

import com.Renrivo.android.api.base.BaseAPIClient;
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

/**
 * Every call catches any exception and prints it. Typed calls return the result of checkError,
 * while calls returning a plain Response return null, so callers must check for null.
 */
public class ChaynsAPIClient extends BaseAPIClient<ChaynsService> {

    //Member
    private String APP_NAME = "chayns";


    //Constructors
    /**
     * Default constructor for the ChaynsAPIClient.
     *
     * @param context   Android context
     * @param live      true for the live endpoints
     * @param useHttps  uses HTTPS instead of HTTP
     * @param siteID    set fixed siteID
     * @param locationID set fixed locationID
     * @param chaynsCookie chayns cookie
     */
    public ChaynsAPIClient(Context context, boolean live, boolean useHttps, String siteID, String locationID, String chaynsCookie) {
        // No app name is given, so getAppName returns the default "chayns".
        super(context, live, useHttps, siteID, locationID, chaynsCookie);
    }

    /**
     * Extended constructor for the ChaynsAPIClient.
     *
     * @param context   Android context
     * @param live      true for the live endpoints
     * @param useHttps  uses HTTPS instead of HTTP
     * @param siteID    set fixed siteID
     * @param locationID set fixed locationID
     * @param chaynsCookie chayns cookie
     * @param appName  the app name
     */
    public ChaynsAPIClient(Context context, boolean live, boolean useHttps, String siteID, String locationID, String chaynsCookie, String appName) {
        // Field initializers and the assignment below run only after super returns, so until then
        // getAppName returns null.
        super(context, live, useHttps, siteID, locationID, chaynsCookie);

        // Replaces the default "chayns"; passing null makes getAppName return null.
        APP_NAME = appName;
    }

//Public Methods
    /**
     * Returns the device settings.
     *
     * @return {@link DeviceSettingsResponse}
     */
    public DeviceSettingsResponse getDeviceSettings() {
        try {
            return getService().getDeviceSettings();
        } catch (Exception e) {
            // The exception is only printed, never rethrown, so failures reach the caller solely
            // through the return value.
            e.printStackTrace();

            // Returns a typed response built by checkError from the exception in place of
            // throwing.
            return checkError(DeviceSettingsResponse.class, e);
        }
    }

    /**
     * Saves device Push-Settings.
     *
     * @param pushSettings List of PushSettings.
     * @return {@link Response}.
     */
    public Response saveDevicePushSettings(List<PushSetting> pushSettings) {
        try {
            return getService().saveDevicePushSettings(pushSettings);
        } catch (Exception e) {
            e.printStackTrace();

            // On any failure the caller gets null, not an error response.
            return null;
        }
    }

    /**
     * Saves the device token.
     *
     * @param token Device token.
     * @return {@link Response}.
     */
    public Response saveDeviceToken(String token) {
        try {
            // The bare token is wrapped in a DeviceTokenRequest, which is the body the service
            // expects.
            return getService().saveDeviceToken(new DeviceTokenRequest(token));
        } catch (Exception e) {
            e.printStackTrace();

            return null;
        }
    }

    /**
     * Returns the location settings.
     *
     * @return {@link LocationSettingsResponse}.
     */
    public LocationSettingsResponse getLocationSettings() {
        try {
            return getService().getLocationSettings();
        } catch (Exception e) {
            e.printStackTrace();

            return checkError(LocationSettingsResponse.class, e);
        }
    }

    /**
     * Returns all tobApps for the given site.
     *
     * @param locationID Unique LocationID.
     * @return {@link TappsResponse}.
     */
    public TappsResponse getTapps(int locationID) {
        try {
            return getService().getTapps(locationID);
        } catch (Exception e) {
            e.printStackTrace();

            return checkError(TappsResponse.class, e);
        }
    }

    /**
     * Returns the tapp for the given id.
     *
     * @param locationID Unique LocationID.
     * @return {@link TappsResponse}.
     */
    public TappsResponse getTapp(int locationID) {
        try {
            return getService().getTapp(locationID);
        } catch (Exception e) {
            e.printStackTrace();

            return checkError(TappsResponse.class, e);
        }
    }

    /**
     * Returns all suffixes for the given site.
     *
     * @param locationID Unique LocationID.
     * @return {@link TappSuffixesResponse}.
     */
    public TappSuffixesResponse getTappSuffixes(int locationID) {
        try {
            return getService().getTappSuffixes(locationID);
        } catch (Exception e) {
            e.printStackTrace();

            return checkError(TappSuffixesResponse.class, e);
        }
    }

    /**
     * Returns suffix for the given tobApp.
     *
     * @param appID The appId to get the suffix data for.
     * @return {@link TappSuffixesResponse}.
     */
    public TappSuffixesResponse getTappSuffix(int appID) {
        try {
            return getService().getTappSuffix(appID);
        } catch (Exception e) {
            e.printStackTrace();

            return checkError(TappSuffixesResponse.class, e);
        }
    }

    /**
     * Returns data of current logged in user, or null without a token.
     *
     * @return {@link UserResponse}.
     */
    public UserResponse getUser() {
        // Without a token the request is never sent and null is returned, which differs from the
        // checkError result on a failed request.
        if (hasToken()) {
            try {
                return getService().getUser();
            } catch (Exception e) {
                e.printStackTrace();

                return checkError(UserResponse.class, e);
            }
        }
        return null;
    }

    /**
     * Returns user push settings, or null without a token.
     *
     * @return {@link PushSettingsResponse}.
     */
    public PushSettingsResponse getUserPushSettings() {
        if (hasToken()) {
            try {
                return getService().getUserPushSettings();
            } catch (Exception e) {
                e.printStackTrace();

                return checkError(PushSettingsResponse.class, e);
            }
        }
        return null;
    }

    /**
     * Saves user push settings.
     *
     * @param pushSettings List of saved PushSettings.
     * @return {@link Response}, or null without a token or on error.
     */
    public Response saveUserPushSettings(List<PushSetting> pushSettings) {
        // Both no token and a failed request give null here, so the caller cannot tell them apart.
        if (hasToken()) {
            try {
                return getService().saveUserPushSettings(pushSettings);
            } catch (Exception e) {
                e.printStackTrace();

                return null;
            }
        }
        return null;
    }

    public ChaynsIDResponse getChaynsIDArea(int locationID) {
        try {
            return getService().getChaynsIDArea(locationID);
        } catch (Exception e) {
            e.printStackTrace();

            return checkError(ChaynsIDResponse.class, e);
        }
    }

    public ChaynsIDContentByIDResponse getChaynsIDContentByID(int id) {
        try {
            return getService().getChaynsIDContentId(id);
        } catch (Exception e) {
            e.printStackTrace();

            return checkError(ChaynsIDContentByIDResponse.class, e);
        }
    }

    public ChaynsCaptionResponse getChaynsCaption(int id) {
        try {
            return getService().getUserChaynsCaption(id);
        } catch (Exception e) {
            e.printStackTrace();

            return checkError(ChaynsCaptionResponse.class, e);
        }
    }

    /**
     * Returns language specific resources.
     *
     * @param locationID Unique LocationID.
     * @return {@link ResourcesResponse}.
     */
    public ResourcesResponse getResources(int locationID) {
        try {
            return getService().getResources(locationID);
        } catch (Exception e) {
            e.printStackTrace();

            return checkError(ResourcesResponse.class, e);
        }
    }

    /**
     * Loads and returns dynamic ads.
     *
     * @param locationID Unique LocationID.
     * @return {@link AdResponse}.
     */
    public AdResponse getAds(int locationID) {
        try {
            return getService().getAds(locationID);
        } catch (Exception e) {
            e.printStackTrace();

            return checkError(AdResponse.class, e);
        }
    }

    public BeaconResponse getBeacons(int id) {
        try {
            return getService().getBeacons(id);
        } catch (Exception e) {
            e.printStackTrace();

            return checkError(BeaconResponse.class, e);
        }
    }

    /**
     * Gets MyChayns push infos
     *
     * @return {@link MyChaynsPushResponse}
     */
    public MyChaynsPushResponse getMyChaynsPush(int siteID) {
        try {
            return getService().getMyChaynsPush(siteID);
        } catch (Exception e) {
            e.printStackTrace();

            return checkError(MyChaynsPushResponse.class, e);
        }
    }

    /**
     * Saves MyChayns push infos
     *
     * @return {@link Response}
     */
    public Response saveMyChaynsPush(MyChaynsPushContents[] pushContents) {
        try {
            return getService().saveMyChaynsPush(pushContents);
        } catch (Exception e) {
            e.printStackTrace();

            return null;
        }
    }

//Overridden Methods

    @Override
    protected Class<ChaynsService> getServiceClass() {
        // Tells the base class which service interface getService returns.
        return ChaynsService.class;
    }

    @Override
    protected String getAppName() {
        return APP_NAME;
    }

    @Override
    protected String getServerURL(Context context, String siteID, int locationID, boolean useHttps) {
        // The base URL depends on the site, the location and the HTTPS flag, and ServerURL chooses
        // it.
        return ServerURL.getAPIURL(context, siteID, locationID, useHttps);
    }
}
