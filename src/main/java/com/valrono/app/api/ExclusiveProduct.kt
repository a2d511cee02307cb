/*
 * Holds one product read from JSON; price is nullable text and both images optional.
 */
package com.valrono.app.api

import com.google.gson.annotations.SerializedName

data class ExclusiveProduct(
    val id: Int,
    val name: String,
    val slug: String,
    @SerializedName("small_image") val smallImage: String?,
    @SerializedName("big_image") val bigImage: String?,
    val price: String?
)
