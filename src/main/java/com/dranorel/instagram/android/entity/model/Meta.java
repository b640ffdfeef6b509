package com.dranorel.instagram.android.entity.model;

import com.google.gson.annotations.SerializedName;

/**
 * Boxed fields stay null when keys are absent, so unboxing getCode() can throw.
 */
public class Meta {
    @SerializedName("code")
    private Integer code;

    @SerializedName("error_type")
    private String errorType;

    @SerializedName("error_message")
    private Integer errorMessage;

    public Integer getCode() {
        return code;
    }

    public String getErrorType() {
        return errorType;
    }


    public Integer getErrorMessage() {
        return errorMessage;
    }
}
