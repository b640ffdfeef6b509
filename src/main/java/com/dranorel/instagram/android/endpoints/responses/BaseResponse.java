/*
 * Gson fills these private fields by reflection. A subclass that fixes T in its extends clause
 * tells Gson what type to parse data into. Services that return the raw type leave data untyped,
 * so Gson parses it into its generic maps and lists.
 */
package com.dranorel.instagram.android.endpoints.responses;

import com.google.gson.annotations.SerializedName;
import com.dranorel.instagram.android.entity.model.Meta;
import com.dranorel.instagram.android.entity.model.Pagination;

/**
 * The envelope of every API answer; subclasses fix the type of data. Each part stays null when
 * its key is absent.
 */
public class BaseResponse<T> {

    @SerializedName("meta")
    private Meta meta;

    @SerializedName("data")
    private T data;

    @SerializedName("pagination")
    private Pagination pagination;

    public Meta getMeta() {
        return meta;
    }

    public T getData() {
        return data;
    }

    public Pagination getPagination() {
        return pagination;
    }
}
