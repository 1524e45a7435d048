/*
 * Envelope whose data is the location's resource list together with its limits.
 */
package com.Renrivo.android.chayns.api.models.response;

import com.Renrivo.android.api.base.BaseResponse;
import com.Renrivo.android.chayns.api.models.Ressources;

public class ResourcesResponse extends BaseResponse<Ressources> {
}
