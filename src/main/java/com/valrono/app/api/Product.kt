/*
 * Describes one product by id, name and slug, with optional small and big images; every field has
 * a default.
 */
package com.valrono.app.api

import com.google.gson.annotations.SerializedName

data class Product(
    val id: Int = 0,
    val name: String = "",
    val slug: String = "",
    @SerializedName("small_image") val smallImage: String? = null,
    @SerializedName("big_image") val bigImage: String? = null
)
