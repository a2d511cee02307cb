/*
 * One slider entry: image path, optional full image URL and optional link.
 */
package com.valrono.app.api

import com.google.gson.annotations.SerializedName

data class SliderItem(
    val image: String,
    @SerializedName("image_url") val imageUrl: String?,
    val link: String?
)
