/*
 * Gson model of one review: the user's query, an optional reply, its timestamp and author.
 */
package com.valrono.app.api

import com.google.gson.annotations.SerializedName

data class ReviewItem(
    val id: Int = 0,
    val query: String? = null,
    val reply: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
    val user: ReviewUser? = null
)
