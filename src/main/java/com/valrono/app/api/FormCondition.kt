/*
 * Holds field, dep, matcher and value strings from same-named JSON keys; each may be null.
 */
package com.valrono.app.api

import com.google.gson.annotations.SerializedName

data class FormCondition(
    @SerializedName("field") val field: String? = null,
    @SerializedName("dep") val dep: String? = null,
    @SerializedName("matcher") val matcher: String? = null,
    @SerializedName("value") val value: String? = null
)
