/*
 * Callback that receives either the parsed auth response or the error that ended the request.
 */
package com.dranorel.instagram.android.callback;

import com.dranorel.instagram.android.endpoints.responses.AuthResponse;

public interface InstagramCallback {

    void onSuccess(AuthResponse response);

    void onFailure(Throwable error);

}
