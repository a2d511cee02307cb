/*
 * Telegram link state: each flag defaults to false and each string to null when its key is missing
 * from the JSON.
 */
package com.valrono.app.api

import com.google.gson.annotations.SerializedName

data class TelegramStatusResponse(
    val status: Boolean = false,
    val enabled: Boolean = false,
    val connected: Boolean = false,
    val username: String? = null,
    @SerializedName("bot_username") val botUsername: String? = null,
    @SerializedName("support_url") val supportUrl: String? = null,
    @SerializedName("channel_url") val channelUrl: String? = null
)
