package com.Renrivo.android.helpers;

import android.net.Uri;

/**
 * The value of the account-bound QR code (pay-by-app card, QR widget): the person, the site's location and the
 * NTP-corrected time, so that a reader can tell whose code it is and how old it is.
 * The repo names no format for it; this is a plain query string: pid=&lt;PersonID&gt;&amp;lid=&lt;LocationID&gt;&amp;ts=&lt;Timestamp&gt;.
 */
public class QRCodeValueGenerator {
    public String PersonID;
    public int LocationID;
    public long Timestamp;

    public String encodeForAccount() {
        // Reads the fields at the time of the call, so set all three first. Example: "12-34", 5,
        // 1000 gives "pid=12-34&lid=5&ts=1000".
        return new Uri.Builder()
                .appendQueryParameter("pid", PersonID)
                .appendQueryParameter("lid", String.valueOf(LocationID))
                .appendQueryParameter("ts", String.valueOf(Timestamp))
                .build().getEncodedQuery();
    }
}
