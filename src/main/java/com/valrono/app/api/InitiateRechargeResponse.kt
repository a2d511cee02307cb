/*
 * Returns a status plus a nullable recharge_id and payment_url.
 */
package com.valrono.app.api

data class InitiateRechargeResponse(
    val status: Boolean,
    val recharge_id: Int?,
    val payment_url: String?
)
