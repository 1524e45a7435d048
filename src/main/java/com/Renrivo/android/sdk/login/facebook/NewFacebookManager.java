package com.Renrivo.android.sdk.login.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.Renrivo.android.sdk.login.events.OnLogoutDoneEvent;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.utils.callbacks.ICallback;
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.internal.ImageRequest;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogData;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The app's wrapper of the Facebook SDK: the current access token and its user, login with read permissions (the
 * ones of the last permission request), logout, the token tracker, the check-in at the site's Facebook page and the
 * user's friends (kept in SlitteApp until a reset). Login results arrive through the CallbackManager that the
 * calling activity hands its onActivityResult to.
 */
public class NewFacebookManager {

    private static final String TAG = NewFacebookManager.class.getName();
    private static final int PROFILE_PICTURE_SIZE = 200;

    /**
     * Created by getINSTANCE. clearInstance drops it, so the next instance starts again with the
     * email permission only.
     */
    private static NewFacebookManager INSTANCE;

    /**
     * The default for logins. requestPermissions replaces it only with a non-empty list, and every
     * later login uses that list.
     */
    private ArrayList<String> m_permissions = new ArrayList<>(Collections.singletonList("email"));
    private AccessTokenTracker m_tokenTracker;

    public static NewFacebookManager getINSTANCE() {
        if (INSTANCE == null) {
            INSTANCE = new NewFacebookManager();
        }
        return INSTANCE;
    }

    /**
     * The tracker is stopped first, or the dropped instance's tracker would keep calling its
     * callback.
     */
    public void clearInstance() {
        stopTracking();
        SlitteApp.setFBFriends(null);
        INSTANCE = null;
    }

    /** Sets the app id of the resources and refreshes a stored access token. */
    public void initAccessToken(Context context, int appIdRes) {
        FacebookSdk.setApplicationId(context.getString(appIdRes));
        // Only an active stored token is refreshed. Without one there is nothing to renew.
        if (!AccessToken.isCurrentAccessTokenActive()) {
            return;
        }
        AccessToken.refreshCurrentAccessTokenAsync(new AccessToken.AccessTokenRefreshCallback() {
            @Override
            public void OnTokenRefreshed(AccessToken accessToken) {
                Log.v(TAG, "access token refreshed");
            }

            @Override
            public void OnTokenRefreshFailed(FacebookException exception) {
                Log.e(TAG, exception, "refresh_access_token failed");
            }
        });
    }

    /** Calls onTokenChanged whenever a new access token becomes current. */
    public void startTracking(final ICallback onTokenChanged) {
        // Only one tracker at a time. An old one is stopped first so that token changes don't call
        // back twice.
        stopTracking();
        m_tokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
                // A logout (null token) does not call onTokenChanged.
                if (currentAccessToken != null) {
                    onTokenChanged.callback();
                }
            }
        };
    }

    public void stopTracking() {
        if (m_tokenTracker != null) {
            m_tokenTracker.stopTracking();
            m_tokenTracker = null;
        }
    }

    /** Logs out of Facebook, forgets the friends and tells that the logout is done. */
    public void logout() {
        // LoginManager needs an initialized SDK. The friends are forgotten and the event is posted
        // either way.
        if (FacebookSdk.isInitialized()) {
            LoginManager.getInstance().logOut();
        }
        SlitteApp.setFBFriends(null);
        EventBus.getInstance().post(new OnLogoutDoneEvent());
    }

    /**
     * Keeps the permissions for the next login and asks the logged-in user for those the token lacks: true when
     * nothing is missing (or nobody is logged in, so login asks for them), else whether the user granted them.
     */
    public void requestPermissions(Activity activity, CallbackManager callbackManager, ArrayList<String> permissions, IValueCallback<Boolean> callback) {
        // A null or empty list keeps the former permissions.
        if (permissions != null && permissions.size() > 0) {
            m_permissions = new ArrayList<>(permissions);
        }
        AccessToken token = currentToken();
        // Nobody is logged in, so the next login asks for all of them.
        if (token == null) {
            callback.callback(true);
            return;
        }
        // This is a copy, so m_permissions keeps the full set. For example, asking for {email,
        // user_friends} with {email} granted asks only for user_friends.
        ArrayList<String> missing = new ArrayList<>(m_permissions);
        missing.removeAll(token.getPermissions());
        if (missing.isEmpty()) {
            callback.callback(true);
            return;
        }
        logIn(activity, callbackManager, missing, false, callback);
    }

    /** Logs in with the requested read permissions; the callback tells whether the login succeeded. */
    public void login(Activity activity, CallbackManager callbackManager, IValueCallback<Boolean> callback) {
        logIn(activity, callbackManager, m_permissions, false, callback);
    }

    /** Checks the user in at the Facebook page fbId (a post to the user's feed with that place), then calls onCheckedIn. */
    public void checkIn(Activity activity, CallbackManager callbackManager, final String fbId, final ICallback onCheckedIn) {
        // publish_actions needs a login with publish permissions, hence true.
        withPermission(activity, callbackManager, "publish_actions", true, () -> {
            Bundle parameters = new Bundle();
            parameters.putString("place", fbId);
            new GraphRequest(currentToken(), "me/feed", parameters, HttpMethod.POST, response -> {
                if (response.getError() != null) {
                    Log.e(TAG, "check_in failed", new LogData().add("error", response.getError()));
                    // On an error, onCheckedIn is never called.
                    return;
                }
                onCheckedIn.callback();
            }).executeAsync();
        });
    }

    /**
     * Hands on the user's friends page by page (null when the request fails): the kept ones, unless reset, else
     * those loaded from Facebook, which are kept when all pages are in.
     */
    public void requestFriends(Activity activity, CallbackManager callbackManager, boolean reset, final IValueCallback<JSONArray> callback) {
        // The kept pages are handed on at once and in order. reset forces a new load from
        // Facebook.
        if (!reset && SlitteApp.getFBFriends() != null) {
            for (JSONArray friends : SlitteApp.getFBFriends()) {
                callback.callback(friends);
            }
            return;
        }
        withPermission(activity, callbackManager, "user_friends", false, () -> {
            final List<JSONArray> pages = new ArrayList<>();
            new GraphRequest(currentToken(), "me/friends", null, HttpMethod.GET, new GraphRequest.Callback() {
                @Override
                public void onCompleted(GraphResponse response) {
                    // A failed page ends the load with null. Pages already handed on stay
                    // delivered, and nothing new is kept.
                    if (response.getError() != null || response.getJSONObject() == null) {
                        Log.e(TAG, "request_friends failed", new LogData().add("error", response.getError()));
                        callback.callback(null);
                        return;
                    }
                    JSONArray friends = response.getJSONObject().optJSONArray("data");
                    pages.add(friends);
                    callback.callback(friends);
                    GraphRequest next = response.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT);
                    if (next != null) {
                        // The same callback handles every following page, so pages collects all of
                        // them.
                        next.setCallback(this);
                        next.executeAsync();
                    } else {
                        // The friends are kept only once the last page is in. An interrupted load
                        // leaves the kept friends as they were.
                        SlitteApp.setFBFriends(pages);
                    }
                }
            }).executeAsync();
        });
    }

    public String getAccessToken() {
        AccessToken token = currentToken();
        return token != null ? token.getToken() : null;
    }

    public String getID() {
        AccessToken token = currentToken();
        return token != null ? token.getUserId() : null;
    }

    public String getProfilePicture() {
        String id = getID();
        // This is a 200×200 picture URI, or null without a valid token.
        return id != null ? ImageRequest.getProfilePictureUri(id, PROFILE_PICTURE_SIZE, PROFILE_PICTURE_SIZE).toString() : null;
    }

    /** The current access token while it is valid, else null (also while the SDK is not initialized). */
    private AccessToken currentToken() {
        if (!FacebookSdk.isInitialized()) {
            return null;
        }
        AccessToken token = AccessToken.getCurrentAccessToken();
        // An expired token counts as none, so callers treat the user as logged out.
        return token != null && !token.isExpired() ? token : null;
    }

    private void withPermission(Activity activity, CallbackManager callbackManager, String permission, boolean publish, final ICallback onGranted) {
        AccessToken token = currentToken();
        // If the permission is already granted, this runs at once without a login.
        if (token != null && token.getPermissions().contains(permission)) {
            onGranted.callback();
            return;
        }
        logIn(activity, callbackManager, Collections.singletonList(permission), publish, granted -> {
            // On denial, onGranted is not called and nothing else is reported.
            if (granted) {
                onGranted.callback();
            }
        });
    }

    private void logIn(Activity activity, CallbackManager callbackManager, Collection<String> permissions, boolean publish, final IValueCallback<Boolean> callback) {
        if (!FacebookSdk.isInitialized()) {
            Log.e(TAG, "facebook_login failed: the Facebook SDK is not initialized");
            callback.callback(false);
            return;
        }
        LoginManager loginManager = LoginManager.getInstance();
        // The callback is registered anew on every login, so the result goes to this call's
        // callback.
        loginManager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // This succeeds only if none of the asked permissions was denied. For example,
                // asking for {user_friends} and having it denied gives false.
                callback.callback(Collections.disjoint(loginResult.getRecentlyDeniedPermissions(), permissions));
            }

            @Override
            public void onCancel() {
                Log.i(TAG, "facebook_login cancelled");
                callback.callback(false);
            }

            @Override
            public void onError(FacebookException exception) {
                Log.e(TAG, exception, "facebook_login failed");
                callback.callback(false);
            }
        });
        if (publish) {
            loginManager.logInWithPublishPermissions(activity, permissions);
        } else {
            loginManager.logInWithReadPermissions(activity, permissions);
        }
    }
}
