package com.renrivo.android.utilities.ble

/**
 * Gets the result of a permission check, together with the permissions still missing.
 */
interface CheckPermissionResult
{
    /** @param missing the permissions that are not granted */
    fun onFinished(allGranted: Boolean, missing: Array<String>)
}
