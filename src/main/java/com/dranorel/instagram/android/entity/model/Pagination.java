/*
 * Paging data for list responses: the next page's URL and the next max id. Both are reference
 * types, so an absent key leaves null, and callers need to check before following the next page.
 */
package com.dranorel.instagram.android.entity.model;

import com.google.gson.annotations.SerializedName;

public class Pagination {

    @SerializedName("next_url")
    private String nextUrl;

    @SerializedName("next_max_id")
    private Integer nextMaxId;

    /**
     *
     * @return
     * The nextUrl
     */
    public String getNextUrl() {
        return nextUrl;
    }

    /**
     *
     * @return
     * The nextMaxId
     */
    public Integer getNextMaxId() {
        return nextMaxId;
    }

}
