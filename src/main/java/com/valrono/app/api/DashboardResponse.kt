package com.valrono.app.api

import com.google.gson.annotations.SerializedName

/**
 * Gson builds this without running its constructor, so the Kotlin defaults are not applied. Absent
 * keys leave nulls and 0, and needsCurrencySetup may be null, so test it against true.
 */
data class DashboardResponse(
    @SerializedName("status") val status: Boolean,
    @SerializedName("message") val message: String? = null,
    @SerializedName("currency") val currency: String? = null,
    @SerializedName("currency_code") val currencyCode: String? = null,
    @SerializedName("wallet") val wallet: String? = null,
    @SerializedName("bn_points") val bnPoints: Int? = null,
    @SerializedName("user_level") val userLevel: String? = null,
    @SerializedName("total_orders") val totalOrders: Int = 0,
    @SerializedName("total_expense") val totalExpense: String? = null,
    @SerializedName("total_discount") val totalDiscount: String? = null,
    @SerializedName("transactions") val transactions: List<TransactionItem>? = null,
    @SerializedName("needs_currency_setup") val needsCurrencySetup: Boolean? = false
)
