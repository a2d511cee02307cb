/*
 * Wallet summary reply; expirationDate reads the expiration_date key, and every field besides
 * status is nullable.
 */
package com.valrono.app.api

import com.google.gson.annotations.SerializedName

data class WalletSummaryResponse(val status: Boolean, val currency: String? = null, val wallet: String? = null, @SerializedName("expiration_date") val expirationDate: String? = null, val message: String? = null)
