package com.valrono.app.api

import com.google.gson.annotations.SerializedName

/**
 * Status reads as false whenever the key is missing. needs_telegram asks the user to link
 * Telegram first, through telegram_link, before the alert can be sent there.
 */
data class StockNotifyResponse(
    val status: Boolean = false,
    val message: String? = null,
    @SerializedName("needs_telegram") val needsTelegram: Boolean? = null,
    @SerializedName("telegram_link") val telegramLink: String? = null
)
