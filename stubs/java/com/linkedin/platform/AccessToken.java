// Stand-in for the LinkedIn SDK's AccessToken (com.linkedin.platform), which no registry serves:
// a member's token and its expiry (epoch millis).
package com.linkedin.platform;

public class AccessToken {

    private final String value;
    /** Kept as given; the stand-in does not expire tokens. */
    private final long expiresOn;

    public AccessToken(String value, long expiresOn) {
        this.value = value;
        this.expiresOn = expiresOn;
    }

    public String getValue() {
        return value;
    }
}
