/*
 * Envelope holding a list of suffixes; both the location call and the single-tapp call return this
 * list.
 */
package com.Renrivo.android.chayns.api.models.response;

import com.Renrivo.android.api.base.BaseResponse;
import com.Renrivo.android.chayns.api.models.Suffix;

import java.util.ArrayList;

public class TappSuffixesResponse extends BaseResponse<ArrayList<Suffix>> {
}
