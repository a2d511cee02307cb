package com.valrono.app.api

import com.google.gson.annotations.SerializedName

// ─── Recharge / Payment ──────────────────────────────────────────

data class RechargeMethodsResponse(
    val status: Boolean,
    val data: List<PaymentMethodItem>?,
    @SerializedName("user_currency") val userCurrency: String? = null,
    @SerializedName("exchange_rate") val exchangeRate: Double? = null
)
