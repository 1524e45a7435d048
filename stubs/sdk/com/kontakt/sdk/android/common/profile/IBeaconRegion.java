// Stand-in for the Kontakt.io Android SDK, which no registry serves (stubs/, README): only the members the app calls.
package com.kontakt.sdk.android.common.profile;

/** The region a beacon was seen in; the stand-in scans one region, everywhere. */
public class IBeaconRegion {
}
