/*
 * Holds one page of recharge history read by Gson: wallet details, the current and last page
 * numbers, a total and that page's RechargeItem list.
 */
package com.valrono.app.api

import com.google.gson.annotations.SerializedName

data class RechargeHistoryResponse(
    val status: Boolean,
    val currency: String? = null,
    val wallet: String? = null,
    @SerializedName("expiration_date") val expirationDate: String? = null,
    @SerializedName("current_page") val currentPage: Int = 1,
    @SerializedName("last_page") val lastPage: Int = 1,
    val total: Int? = null,
    val data: List<RechargeItem>? = null,
    val message: String? = null
)
