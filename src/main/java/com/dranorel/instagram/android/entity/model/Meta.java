/*
 * Status block of a response: a numeric code plus an error type and message. The code is a boxed
 * Integer, so it stays null, not 0, when the JSON omits it.
 */
package com.dranorel.instagram.android.entity.model;

import com.google.gson.annotations.SerializedName;

public class Meta {
    @SerializedName("code")
    private Integer code;

    @SerializedName("error_type")
    private String errorType;

    @SerializedName("error_message")
    private String errorMessage;

    public Integer getCode() {
        return code;
    }

    public String getErrorType() {
        return errorType;
    }


    public String getErrorMessage() {
        return errorMessage;
    }
}
