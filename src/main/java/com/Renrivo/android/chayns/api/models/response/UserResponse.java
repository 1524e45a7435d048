/*
 * Envelope for GET /user, with its data parsed into a User.
 */
package com.Renrivo.android.chayns.api.models.response;

import com.Renrivo.android.api.base.BaseResponse;
import com.Renrivo.android.chayns.api.models.User;

public class UserResponse extends BaseResponse<User> {
}
