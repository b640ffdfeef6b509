// Stand-in for the LinkedIn SDK's ApiResponse (com.linkedin.platform.listeners), which no
// registry serves: the status and body of an API call.
package com.linkedin.platform.listeners;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiResponse {

    /** Kept as given; the app reads only the body. */
    private final int statusCode;
    private final String responseData;

    public ApiResponse(int statusCode, String responseData) {
        this.statusCode = statusCode;
        this.responseData = responseData;
    }

    /** The body as JSON, or null when it is not a JSON object. */
    public JSONObject getResponseDataAsJson() {
        try {
            return new JSONObject(responseData);
        } catch (JSONException e) {
            return null;
        }
    }
}
