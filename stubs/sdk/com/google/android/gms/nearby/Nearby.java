// Stand-in for Google Nearby Messages (play-services-nearby), which no registry serves (stubs/, README): only the members the app calls.
package com.google.android.gms.nearby;

import android.content.Context;

import com.google.android.gms.nearby.messages.MessagesClient;

public final class Nearby {
    private Nearby() {
    }

    public static MessagesClient getMessagesClient(Context context) {
        return new MessagesClient(context.getApplicationContext());
    }
}
