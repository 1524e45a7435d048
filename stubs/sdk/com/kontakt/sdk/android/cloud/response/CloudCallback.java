// Stand-in for the Kontakt.io Android SDK, which no registry serves (stubs/, README): only the members the app calls.
package com.kontakt.sdk.android.cloud.response;

public interface CloudCallback<T> {
    void onSuccess(T response, CloudHeaders headers);

    void onError(CloudError error);
}
