package com.valrono.app.api

/**
 * Status is a string here and reads as "error" whenever the key is missing.
 */
data class StockNotifyResponse(
    val status: String = "error",
    val message: String? = null
)
