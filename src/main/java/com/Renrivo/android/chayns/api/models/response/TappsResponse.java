/*
 * Envelope holding a list of tapps; both the location call and the single-tapp call return this
 * list.
 */
package com.Renrivo.android.chayns.api.models.response;

import com.Renrivo.android.api.base.BaseResponse;
import com.Renrivo.android.chayns.api.models.Tapp;

import java.util.ArrayList;

public class TappsResponse extends BaseResponse<ArrayList<Tapp>> {
}
