/*
 * Carries a status flag, a nullable message and a nullable order ID, which Gson reads from the
 * order_id key.
 */
package com.valrono.app.api

import com.google.gson.annotations.SerializedName

data class OrderConfirmResponse(
    val status: Boolean,
    @SerializedName("order_id") val orderId: String?,
    val message: String?
)
