/*
 * Holds an order preview read from JSON, with SerializedName mapping snake_case keys to
 * properties: the balance, main price, discount, price, remaining balance, and a flag for an
 * insufficient balance.
 */
package com.valrono.app.api

import com.google.gson.annotations.SerializedName

data class OrderPreviewResult(
    @SerializedName("order_id") val orderId: String,
    val currency: String?,
    val balance: Double,
    @SerializedName("main_price") val mainPrice: Double,
    val discount: Double,
    val price: Double,
    @SerializedName("balance_insufficient") val balanceInsufficient: Boolean,
    @SerializedName("remaining_balance") val remainingBalance: Double,
    @SerializedName("static_discounts") val staticDiscounts: Map<String, String>? = null
)
