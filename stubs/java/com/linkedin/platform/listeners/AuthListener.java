// Stand-in for the LinkedIn SDK's AuthListener (com.linkedin.platform.listeners), which no
// registry serves.
package com.linkedin.platform.listeners;

import com.linkedin.platform.errors.LIAuthError;

public interface AuthListener {
    void onAuthSuccess();

    void onAuthError(LIAuthError error);
}
