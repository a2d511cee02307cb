/*
 * Page of reviews; if the page keys are missing, the page fields default to page 1 of 1.
 */
package com.valrono.app.api

import com.google.gson.annotations.SerializedName

data class ReviewsResponse(
    val status: Boolean = false,
    val data: List<ReviewItem> = emptyList(),
    val total: Int = 0,
    @SerializedName("current_page") val currentPage: Int = 1,
    @SerializedName("last_page") val lastPage: Int = 1
)
