/*
 * Holds a product's text content from JSON: short and long descriptions and how-to text, each
 * nullable, plus separate _bn keys for the long description and how-to.
 */
package com.valrono.app.api

import com.google.gson.annotations.SerializedName

data class ProductContent(
    @SerializedName("short_desc") val shortDesc: String?,
    @SerializedName("long_desc") val longDesc: String?,
    @SerializedName("long_desc_bn") val longDescBn: String?,
    @SerializedName("how_to") val howTo: String?,
    @SerializedName("how_to_bn") val howToBn: String?
)
