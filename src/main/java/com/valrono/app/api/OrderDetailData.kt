/*
 * Holds the full detail of one order as Gson parses it from JSON, with snake_case keys mapped to
 * camelCase properties through SerializedName.
 */
package com.valrono.app.api

import com.google.gson.annotations.SerializedName

/**
 * Prices and discount stay strings as sent, image is the only nullable field, and four lists carry
 * timelines, vouchers, comments and instructions.
 */
data class OrderDetailData(
    val id: String,
    val status: String,
    @SerializedName("created_at") val createdAt: String,
    @SerializedName("total_price") val totalPrice: String,
    val discount: String,
    @SerializedName("total_payment") val totalPayment: String,
    @SerializedName("product_name") val productName: String,
    @SerializedName("variant_name") val variantName: String,
    val quantity: Int,
    val image: String?,
    @SerializedName("user_name") val userName: String,
    val timelines: List<TimelineItem>,
    val vouchers: List<VoucherItem>,
    val comments: List<CommentItem>,
    val instructions: List<String>
)
