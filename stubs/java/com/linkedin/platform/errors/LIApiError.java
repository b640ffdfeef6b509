// Stand-in for the LinkedIn SDK's LIApiError (com.linkedin.platform.errors), which no registry
// serves: a failed API call with its HTTP status.
package com.linkedin.platform.errors;

public class LIApiError extends Exception {

    public LIApiError(int httpStatusCode, String message) {
        super(httpStatusCode + " " + message);
    }
}
