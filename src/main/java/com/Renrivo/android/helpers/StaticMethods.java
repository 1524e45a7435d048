package com.Renrivo.android.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.util.DisplayMetrics;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Timer;
import java.util.regex.Pattern;

/**
 * Small helpers used all over the app.
 */
public final class StaticMethods {

    /**
     * Allows line breaks, as Base64.DEFAULT wraps its output, plus up to two '=' pads and trailing
     * whitespace.
     */
    private static final Pattern BASE64 = Pattern.compile("^[A-Za-z0-9+/\\r\\n]+={0,2}\\s*$");

    private StaticMethods() {
    }

    /**
     * A token without its signature, so that it can be logged: a JWT keeps its header and payload.
     */
    public static String CutTokenSignature(String token) {
        if (token == null) {
            return null;
        }
        int lastDot = token.lastIndexOf('.');
        // "a.b.c" becomes "a.b". A token with no dot, or whose only dot is at index 0, is returned
        // whole.
        return lastDot > 0 ? token.substring(0, lastDot) : token;
    }

    /**
     * The app's version code, or 0 if it can't be read.
     */
    @SuppressWarnings("deprecation")
    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info != null ? info.versionCode : 0;
    }

    /**
     * The app's version name, or "" if it can't be read.
     */
    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info != null && info.versionName != null ? info.versionName : "";
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static boolean hasNetworkConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    public static boolean isNFCCompatible(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC);
    }

    /**
     * The screen's diagonal in inches.
     */
    public static double getDisplaySize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        double width = dm.widthPixels / (double) dm.xdpi;
        // Example: 1080×1920 at 480 dpi gives 2.25 by 4 inches, a diagonal of about 4.59.
        double height = dm.heightPixels / (double) dm.ydpi;
        return Math.sqrt(width * width + height * height);
    }

    /**
     * Pixels to density-independent pixels of this screen.
     */
    public static int pxToDp2(int px) {
        // Uses the system's metrics, so no context is needed. Example: 300 px at density 3 gives
        // 100.
        return Math.round(px / Resources.getSystem().getDisplayMetrics().density);
    }

    public static void stopTimer(Timer timer) {
        if (timer != null) {
            timer.cancel();
            // purge removes the cancelled tasks from the timer's queue.
            timer.purge();
        }
    }

    /**
     * The MD5 hash of the text as 32 lower-case hex digits.
     */
    public static String getMD5Hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            // %032x restores leading zeros that BigInteger drops, and signum 1 keeps the value
            // positive. Null text throws inside the try, so the method returns null.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Whether the text is Base64 data (as a tapp icon can be given instead of a URL or an icon name).
     */
    public static boolean isBase64(String text) {
        if (text == null || text.trim().isEmpty() || !BASE64.matcher(text).matches()) {
            return false;
        }
        try {
            // Text that passes the pattern can still fail to decode, or decode to nothing; both
            // count as not Base64.
            return Base64.decode(text, Base64.DEFAULT).length > 0;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Starts the app anew from its splash screen, as after a data reset.
     */
    public static void restartApp() {
        Context context = com.Renrivo.android.slitte.SlitteApp.getAppContext();
        Intent intent = new Intent(context, com.Renrivo.android.slitte.SlitteSplashScreenActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
        // Killed only after startActivity has handed the start to the system, so the splash screen
        // opens in a fresh process.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
