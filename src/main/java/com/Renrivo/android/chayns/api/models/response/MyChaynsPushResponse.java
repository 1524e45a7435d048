/*
 * Envelope whose data is an array of myChayns push choices, one MyChaynsPushContents for each
 * site.
 */
package com.Renrivo.android.chayns.api.models.response;

import com.Renrivo.android.api.base.BaseResponse;
import com.Renrivo.android.chayns.api.models.MyChaynsPushContents;

public class MyChaynsPushResponse extends BaseResponse<MyChaynsPushContents[]> {
}
