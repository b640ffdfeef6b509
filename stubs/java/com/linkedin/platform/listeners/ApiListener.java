// Stand-in for the LinkedIn SDK's ApiListener (com.linkedin.platform.listeners), which no
// registry serves.
package com.linkedin.platform.listeners;

import com.linkedin.platform.errors.LIApiError;

public interface ApiListener {
    void onApiSuccess(ApiResponse response);

    void onApiError(LIApiError error);
}
