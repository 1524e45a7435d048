/*
 * Envelope for the device settings, with its data left unparsed as JSON.
 */
package com.Renrivo.android.chayns.api.models.response;

import com.Renrivo.android.api.base.BaseResponse;
import com.google.gson.JsonElement;

public class DeviceSettingsResponse extends BaseResponse<JsonElement> {
}
