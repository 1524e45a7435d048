/*
 * Envelope whose data is the user's push settings as a list, one PushSetting for each push type.
 */
package com.Renrivo.android.chayns.api.models.response;

import com.Renrivo.android.api.base.BaseResponse;
import com.Renrivo.android.chayns.api.models.PushSetting;

import java.util.List;

public class PushSettingsResponse extends BaseResponse<List<PushSetting>> {
}
