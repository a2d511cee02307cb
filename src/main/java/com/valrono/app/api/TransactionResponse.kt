/*
 * Holds one page of transactions read from JSON, with page bounds.
 */
package com.valrono.app.api

import com.google.gson.annotations.SerializedName

/**
 * The list is filled from either a data or a transactions key.
 */
data class TransactionResponse(val status: Boolean, @SerializedName("data", alternate = ["transactions"]) val data: List<TransactionItem>? = null, @SerializedName("current_page") val currentPage: Int = 1, @SerializedName("last_page") val lastPage: Int = 1, val message: String? = null)
