// Stand-in for the LinkedIn SDK's APIHelper (com.linkedin.platform), which no registry serves:
// answers the profile GET (https://api.linkedin.com/v1/people/~:(field,...)) on the main looper
// with the requested fields of the profile registered with LinkedInStandIn, for a session holding
// the registered token; anything else fails through onApiError.
package com.linkedin.platform;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.linkedin.platform.errors.LIApiError;
import com.linkedin.platform.listeners.ApiListener;
import com.linkedin.platform.listeners.ApiResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class APIHelper {

    private static final String PROFILE_URL = "https://api.linkedin.com/v1/people/~";

    private final Context context;

    private APIHelper(Context context) {
        this.context = context;
    }

    public static APIHelper getInstance(Context context) {
        return new APIHelper(context);
    }

    public void getRequest(Context context, final String url, final ApiListener listener) {
        // The context argument is ignored; the token comes from the shared LISessionManager
        // session, and a session without one gets the 401 below.
        AccessToken token = LISessionManager.getInstance(this.context).getSession().getAccessToken();
        final JSONObject profile = LinkedInStandIn.profileFor(token == null ? null : token.getValue());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (profile == null) {
                    listener.onApiError(new LIApiError(401, "Unable to verify access token"));
                } else if (!url.startsWith(PROFILE_URL)) {
                    listener.onApiError(new LIApiError(404, "Unknown resource: " + url));
                } else {
                    listener.onApiSuccess(new ApiResponse(200, select(profile, url).toString()));
                }
            }
        });
    }

    /** The profile fields the URL's ":(first-name,...)" asks for, by their JSON names; all without a list. */
    private static JSONObject select(JSONObject profile, String url) {
        // Turns each dashed field into camelCase, e.g. ":(id,first-name)" selects the keys id and
        // firstName; fields the registered profile lacks are left out.
        int open = url.indexOf(":(");
        if (open < 0 || !url.endsWith(")")) {
            return profile;
        }
        JSONObject result = new JSONObject();
        for (String field : url.substring(open + 2, url.length() - 1).split(",")) {
            StringBuilder name = new StringBuilder();
            boolean upper = false;
            for (char c : field.trim().toCharArray()) {
                if (c == '-') {
                    upper = true;
                } else {
                    name.append(upper ? Character.toUpperCase(c) : c);
                    upper = false;
                }
            }
            String key = name.toString();
            if (profile.has(key)) {
                try {
                    result.put(key, profile.get(key));
                } catch (JSONException ignored) {
                }
            }
        }
        return result;
    }
}
