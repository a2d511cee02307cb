/*
 * A related entry's id, name and slug, plus optional image fields read from snake_case keys.
 */
package com.valrono.app.api

import com.google.gson.annotations.SerializedName

data class RelatedSlug(
    val id: Int,
    val name: String,
    val slug: String,
    @SerializedName("small_image") val smallImage: String?,
    @SerializedName("big_image")   val bigImage: String?
)
