/*
 * Gson model of one product slug; the small_image and big_image keys map to camelCase fields, and
 * images and content may be null.
 */
package com.valrono.app.api

import com.google.gson.annotations.SerializedName

data class ProductSlug(
    val id: Int,
    val name: String,
    val slug: String,
    @SerializedName("small_image") val smallImage: String?,
    @SerializedName("big_image") val bigImage: String?,
    val content: ProductContent?,
    val brands: List<BrandWithProducts> = emptyList()
)
