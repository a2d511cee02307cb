/*
 * One recharge row from the history list; Gson fills srcCurrency from the src_currency JSON key.
 */
package com.valrono.app.api

import com.google.gson.annotations.SerializedName

data class RechargeItem(
    val id: String,
    val method: String,
    val date: String,
    val amount: String,
    @SerializedName("src_currency") val srcCurrency: String? = null,
    val approval: String
)
