/*
 * One order-list row parsed by Gson, where variantName, image and codes may be null and amount
 * stays a string.
 */
package com.valrono.app.api

import com.google.gson.annotations.SerializedName

data class OrderItem(
    val id: String,
    val status: String,
    val amount: String,
    val quantity: Int,
    val date: String,
    @SerializedName("product_name") val productName: String,
    @SerializedName("variant_name") val variantName: String?,
    val image: String?,
    val codes: String?
)
