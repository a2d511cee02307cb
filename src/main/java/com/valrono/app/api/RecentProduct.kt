/*
 * Compact product entry with slug and optional images, used as the items of
 * RecentlyPurchasedResponse.
 */
package com.valrono.app.api

import com.google.gson.annotations.SerializedName

data class RecentProduct(
    val id: Int,
    val name: String,
    val slug: String,
    @SerializedName("small_image") val smallImage: String? = null,
    @SerializedName("big_image") val bigImage: String? = null
)
