package com.valrono.app.api

import com.google.gson.annotations.SerializedName

/**
 * All fields default to null. With both flags null, isIncome is false; with only
 * is_negative=false, it is true.
 */
data class TransactionItem(
    val id: String? = null,
    val title: String? = null,
    val date: String? = null,
    val amount: String? = null,
    val balance: String? = null,
    val type: String? = null,
    @SerializedName("is_positive") val isPositive: Boolean? = null,
    @SerializedName("is_negative") val isNegative: Boolean? = null
) {
    // Income if is_positive is true; otherwise falls back to the negation of is_negative, or false
    val isIncome: Boolean get() = isPositive ?: (isNegative?.not() ?: false)
}
