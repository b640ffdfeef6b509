// Stand-in for the LinkedIn SDK's LISession (com.linkedin.platform), which no registry serves:
// the signed-in member's access token.
package com.linkedin.platform;

public class LISession {

    private AccessToken accessToken;

    LISession() {
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }

    void setAccessToken(AccessToken accessToken) {
        this.accessToken = accessToken;
    }
}
