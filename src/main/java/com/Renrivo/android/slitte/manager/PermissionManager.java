/*
 * Wraps Android runtime permission requests for groups of manifest permissions, each group named
 * by a constant of the nested enum. A caller passes an Activity and a callback. The callback is
 * stored in one of two static SparseArrays keyed by the group's ordinal. It is then either fired
 * at once when every permission in the group is held, or the system dialog is launched with a
 * request code unique to the group. The Activity must forward its permission result to
 * onRequestPermissionsResult, which records each permission as asked in preferences, maps the code
 * back to the group and fires the waiting boolean or status callback. getPermissionStates reads
 * those asked flags to tell a never-requested permission apart from one the user can only change
 * in the system settings.
 */
package com.Renrivo.android.slitte.manager;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.Renrivo.android.chayns.calls.action.general.GetAccessStateCall;
import com.Renrivo.android.chayns.calls.action.general.RequestPermissionCall;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class PermissionManager {

    /**
     * Request codes that onRequestPermissionsResult maps back to a group, so each code must differ
     * from every other one here.
     */
    private static final int PERMISSION_REQUEST_CALENDAR = 254;
    private static final int PERMISSION_REQUEST_CAMERA = 253;
    private static final int PERMISSION_REQUEST_CONTACTS = 252;
    private static final int PERMISSION_REQUEST_LOCATION = 251;
    private static final int PERMISSION_REQUEST_MICROPHONE = 250;
    private static final int PERMISSION_REQUEST_PHONE = 249;
    private static final int PERMISSION_REQUEST_SENSORS = 248;
    private static final int PERMISSION_REQUEST_SMS = 247;
    private static final int PERMISSION_REQUEST_STORAGE = 246;
    private static final int PERMISSION_REQUEST_PHOTO = 245;
    private static final int PERMISSION_REQUEST_ZIMO_BLE = 12942;
    /**
     * Preference key prefix; the full key is this prefix plus a manifest permission string, set to
     * true once any result for that permission arrives and read back by getPermissionState.
     */
    private static final String PREF_PERMISSION_ASKED = "PermissionManager_asked_";

    /**
     * Values passed to callbacks registered through checkCustomPermission or putCustomCallback:
     * GRANTED when every result is granted, DECLINED when any is denied, ASKED when a result
     * arrives with an empty grantResults array.
     */
    public enum PermissionStatus{
        ASKED,
        GRANTED,
        DECLINED
    }

    /**
     * Static maps, keyed by PERMISSIONS ordinal, hold at most one pending callback per group each;
     * registering again for the same group before its result arrives replaces the earlier
     * callback, which then never fires.
     */
    private static SparseArray<IValueCallback<Boolean>> m_callbacks = new SparseArray<>();
    private static SparseArray<IValueCallback<PermissionStatus>> m_CustomCallbacks = new SparseArray<>();
    private static boolean geoNeverShowAgain;

    /**
     * Boolean variant with a null packageName; the callback receives true only when every
     * permission in the group ends up granted.
     */
    public static void checkPermission(Activity context, final PERMISSIONS permission, final IValueCallback<Boolean> permissionGranted) {
        checkPermission(context, permission, permissionGranted, null);
    }

    public static void checkCustomPermission(Activity context, final PERMISSIONS permission, final IValueCallback<PermissionStatus> permissionAsked) {
        checkCustomPermission(context, permission, permissionAsked ,null);
    }

    /**
     * Translates the call's enum through getValue as an index into PERMISSIONS.values(), so both
     * enums must keep the same order; a value past the end throws ArrayIndexOutOfBoundsException.
     */
    public static void checkPermission(Activity context, final RequestPermissionCall.PERMISSIONS permissionToCheck, IValueCallback<Boolean> permissionGranted) {
        checkPermission(context,PERMISSIONS.values()[permissionToCheck.getValue()],permissionGranted,null);
    }

    /**
     * Returns without firing anything if any argument is null. The callback is stored before the
     * check so the result handler can find it later.
     */
    public static void checkPermission(Activity context, final PERMISSIONS permission, final IValueCallback<Boolean> permissionGranted, String packageName) {
        if (context == null || permission == null || permissionGranted == null) {
            return;
        }

        m_callbacks.put(permission.ordinal(), permissionGranted);

        if (!permission.hasPermission()) {
            // Every PERMISSIONS constant needs a case here and in onRequestPermissionsResult;
            // without one the request goes out with code 0, the result handler ignores it, and the
            // callback stays pending.
            int type = 0;
            switch (permission) {
                case CALENDAR:
                    type = PERMISSION_REQUEST_CALENDAR;
                    break;
                case CAMERA:
                    type = PERMISSION_REQUEST_CAMERA;
                    break;
                case CONTACTS:
                    type = PERMISSION_REQUEST_CONTACTS;
                    break;
                case LOCATION:
                    type = PERMISSION_REQUEST_LOCATION;
                    break;
                case MICROPHONE:
                    type = PERMISSION_REQUEST_MICROPHONE;
                    break;
                case PHONE:
                    type = PERMISSION_REQUEST_PHONE;
                    break;
                case SENSORS:
                    type = PERMISSION_REQUEST_SENSORS;
                    break;
                case SMS:
                    type = PERMISSION_REQUEST_SMS;
                    break;
                case STORAGE:
                    type = PERMISSION_REQUEST_STORAGE;
                    break;
                case PHOTO:
                    type = PERMISSION_REQUEST_PHOTO;
                    break;
                case ZIMO_BLE:
                    type = PERMISSION_REQUEST_ZIMO_BLE;
                    break;
            }
            // Asynchronous: the outcome only reaches this class when the Activity forwards its
            // result to onRequestPermissionsResult.
            ActivityCompat.requestPermissions(context, permission.value, type);
        }
        else {
            // Already held, so the callback fires synchronously with true and is removed, leaving
            // no stale entry for a later request.
            m_callbacks.get(permission.ordinal()).callback(true);
            m_callbacks.remove(permission.ordinal());
        }
    }

    /**
     * Same flow as checkPermission but reports a PermissionStatus. If both maps hold a callback
     * for the same group, the result handler fires only the boolean one.
     */
    public static void checkCustomPermission(Activity context, final PERMISSIONS permission, final IValueCallback<PermissionStatus> permissionAsked, String packageName) {
        if (context == null || permission == null || permissionAsked == null) {
            return;
        }

        m_CustomCallbacks.put(permission.ordinal(), permissionAsked);

        if (!permission.hasPermission()) {
            int type = 0;
            switch (permission) {
                case CALENDAR:
                    type = PERMISSION_REQUEST_CALENDAR;
                    break;
                case CAMERA:
                    type = PERMISSION_REQUEST_CAMERA;
                    break;
                case CONTACTS:
                    type = PERMISSION_REQUEST_CONTACTS;
                    break;
                case LOCATION:
                    type = PERMISSION_REQUEST_LOCATION;
                    break;
                case MICROPHONE:
                    type = PERMISSION_REQUEST_MICROPHONE;
                    break;
                case PHONE:
                    type = PERMISSION_REQUEST_PHONE;
                    break;
                case SENSORS:
                    type = PERMISSION_REQUEST_SENSORS;
                    break;
                case SMS:
                    type = PERMISSION_REQUEST_SMS;
                    break;
                case STORAGE:
                    type = PERMISSION_REQUEST_STORAGE;
                    break;
                case PHOTO:
                    type = PERMISSION_REQUEST_PHOTO;
                    break;
                case ZIMO_BLE:
                    type = PERMISSION_REQUEST_ZIMO_BLE;
                    break;
            }
            ActivityCompat.requestPermissions(context, permission.value, type);
        }
        else {
            m_CustomCallbacks.get(permission.ordinal()).callback(PermissionStatus.GRANTED);
            m_CustomCallbacks.remove(permission.ordinal());
        }
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Marks every permission in the result as asked, even for request codes that match no
        // group, before the code is mapped back.
        for (String asked : permissions) {
            Preferences.setPreference(SlitteApp.getAppContext(), PREF_PERMISSION_ASKED + asked, true);
        }
        PERMISSIONS permission = null;
        switch (requestCode) {
            case PERMISSION_REQUEST_CALENDAR:
                permission = PERMISSIONS.CALENDAR;
                break;
            case PERMISSION_REQUEST_CAMERA:
                permission = PERMISSIONS.CAMERA;
                break;
            case PERMISSION_REQUEST_CONTACTS:
                permission = PERMISSIONS.CONTACTS;
                break;
            case PERMISSION_REQUEST_LOCATION:
                permission = PERMISSIONS.LOCATION;
                break;
            case PERMISSION_REQUEST_MICROPHONE:
                permission = PERMISSIONS.MICROPHONE;
                break;
            case PERMISSION_REQUEST_PHONE:
                permission = PERMISSIONS.PHONE;
                break;
            case PERMISSION_REQUEST_SENSORS:
                permission = PERMISSIONS.SENSORS;
                break;
            case PERMISSION_REQUEST_SMS:
                permission = PERMISSIONS.SMS;
                break;
            case PERMISSION_REQUEST_STORAGE:
                permission = PERMISSIONS.STORAGE;
                break;
            case PERMISSION_REQUEST_PHOTO:
                permission = PERMISSIONS.PHOTO;
                break;
            case PERMISSION_REQUEST_ZIMO_BLE:
                permission = PERMISSIONS.ZIMO_BLE;
                break;
            default:
                break;
        }

        if (permission != null) {
            // Starts false for an empty array, so no results means not granted; otherwise ANDs
            // every entry, e.g. [GRANTED, DENIED] gives false and [GRANTED, GRANTED] gives true.
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                granted &= result == PackageManager.PERMISSION_GRANTED;
            }

            // The boolean map is checked first, and the status map is consulted only when no
            // boolean callback waits for this group.
            if(m_callbacks.get(permission.ordinal()) != null){
                m_callbacks.get(permission.ordinal()).callback(granted);
                m_callbacks.remove(permission.ordinal());
            }else if(m_CustomCallbacks.get(permission.ordinal()) != null) {

                // An empty grantResults array yields ASKED, and that callback is not removed, so
                // it also receives the next result for the same group.
                if(grantResults.length > 0){
                    if (granted) {
                        m_CustomCallbacks.get(permission.ordinal()).callback(PermissionStatus.GRANTED);
                        m_CustomCallbacks.remove(permission.ordinal());
                    } else {
                        m_CustomCallbacks.get(permission.ordinal()).callback(PermissionStatus.DECLINED);
                        m_CustomCallbacks.remove(permission.ordinal());
                    }
                }else {
                    m_CustomCallbacks.get(permission.ordinal()).callback(PermissionStatus.ASKED);
                }

            }
        }
    }

    /**
     * Registers a callback without launching a request; it fires on the next forwarded result
     * carrying this group's request code, replacing any callback already stored for the group.
     */
    public static void putCallback(PERMISSIONS permission, IValueCallback<Boolean> permissionGranted) {
        m_callbacks.put(permission.ordinal(), permissionGranted);
    }

    public static void putCustomCallback(PERMISSIONS permission, IValueCallback<PermissionStatus> permissionAsked) {
        m_CustomCallbacks.put(permission.ordinal(), permissionAsked);
    }

    /**
     * Clears only the boolean map; a status callback for the same group stays registered.
     */
    public static void removeCallback(PERMISSIONS permission) {
        m_callbacks.remove(permission.ordinal());
    }

    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    public static void setGeoNeverShowAgain(boolean neverShowAgain) {
        geoNeverShowAgain = neverShowAgain;
    }

    public static boolean isGeoNeverShowAgain() {
        return geoNeverShowAgain;
    }

    /**
     * Each constant lists the manifest permissions requested together in one dialog. The ordinal
     * serves as the callback key and must line up with RequestPermissionCall's values.
     */
    public enum PERMISSIONS {
        CALENDAR(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR),
        CAMERA(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO),
        CONTACTS(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.GET_ACCOUNTS),
        LOCATION(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
        PHONE(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE, Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG, Manifest
                .permission.USE_SIP, Manifest.permission.PROCESS_OUTGOING_CALLS),
        SENSORS(Manifest.permission.BODY_SENSORS),
        SMS(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_WAP_PUSH, Manifest.permission
                .RECEIVE_MMS),
        STORAGE(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
        MICROPHONE(Manifest.permission.RECORD_AUDIO),
        PHOTO(Manifest.permission.CAMERA),
        ZIMO_BLE(Manifest.permission.INTERNET, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);

        /**
         * Passed as is to ActivityCompat.requestPermissions and checked entry by entry in
         * hasPermission.
         */
        String[] value;
        PERMISSIONS(String... values) {
            value = values;
        }

        /**
         * Below API 23 returns true on the first entry, since permissions are granted at install
         * time there. Otherwise every entry must be granted against the application context, and
         * the first missing one returns false.
         */
        public boolean hasPermission() {
            for (String permission : value) {
                if (Build.VERSION.SDK_INT < 23) {
                    return true;
                }

                if (ContextCompat.checkSelfPermission(SlitteApp.getAppContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
            return true;
        }
    }


	/**
	 * @param activity
	 * @param fields - The permission groups to check
	 * @return HashMap<String, Integer> with the permissions and its [missing] access state.
	 */
	@NonNull
	public static HashMap<String, Integer> getPermissionStates( Activity activity, @NonNull Collection<String> fields ) {
		// Only "ble" and "location" are reported. An empty input means both. Other names are
		// dropped without error, and because contains is case-sensitive, "BLE" is dropped here
		// even though getPermissionState lowercases.
		final ArrayList<String> supportedFields = new ArrayList<>();
		supportedFields.add( "ble" );
		supportedFields.add( "location" );

		if(fields.isEmpty()){
			fields = supportedFields;
		}

		HashMap<String, Integer> result = new HashMap<>();
		for ( String field : fields ) {
			if(!supportedFields.contains(field)) {
				continue;
			}

			// Stores the integer form of the state, so callers see numbers rather than enum
			// constants.
			result.put( field, getPermissionState( activity, field ).getValue() );
		}
		return result;
	}

	private static GetAccessStateCall.PermissionStatus getPermissionState( Activity activity, String field) {
		// Before Android M runtime permissions do not exist, which also keeps the
		// checkSelfPermission call below from running on older releases.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return GetAccessStateCall.PermissionStatus.GRANTED;
		}

		if ( field == null ) {
			throw new IllegalArgumentException( "Argument 'field' cannot be null" );
		}

		ArrayList<String> permissions = null;
		switch ( field.toLowerCase() ) {
			case "ble":
				permissions = new ArrayList<>();
				permissions.add( Manifest.permission.BLUETOOTH );
				permissions.add( Manifest.permission.ACCESS_COARSE_LOCATION );
				break;
			case "location":
				permissions = new ArrayList<>();
				permissions.add( Manifest.permission.BLUETOOTH );
				permissions.add( Manifest.permission.ACCESS_FINE_LOCATION );

				break;
		}

		// Any field other than the two above throws; getPermissionStates filters its input first,
		// so that path never throws from there.
		if ( permissions == null ) {
			throw new IllegalArgumentException( "Can't process field '" + field + "'" );
		}

		if ( permissions.isEmpty() ) {
			return GetAccessStateCall.PermissionStatus.GRANTED;
		}

		// The first permission that is not granted decides the result. For example, with BLUETOOTH
		// granted and ACCESS_FINE_LOCATION denied, no rationale and the asked flag already set,
		// "location" gives SHOULD_NOT_REQUEST.
		for ( String permission : permissions ) {
			// skip permissions that are already granted
			int status = activity.checkSelfPermission( permission );
			if ( status == PackageManager.PERMISSION_GRANTED ) {
				continue;
			}

			// Android returns false for the rationale both before the first request and after a
			// permanent denial, so the stored asked flag is what separates those two cases.
			if ( ActivityCompat.shouldShowRequestPermissionRationale( activity, permission ) ) {
				// return not granted if one of the permissions should show
				// the User a request dialog.
				return GetAccessStateCall.PermissionStatus.NOT_GRANTED;
			}
			else if ( !Preferences.getPreference( activity, PREF_PERMISSION_ASKED + permission, false ) ) {
				// never asked yet: the system still shows its dialog
				return GetAccessStateCall.PermissionStatus.NOT_GRANTED;
			}
			else {
				// We have to send users to native settings screen
				return GetAccessStateCall.PermissionStatus.SHOULD_NOT_REQUEST;
			}
		}

		// Reached only when every listed permission is already granted.
		return GetAccessStateCall.PermissionStatus.GRANTED;
	}
}
