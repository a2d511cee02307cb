/*
 * Carries the chosen recharge method and a double-precision amount.
 */
package com.valrono.app.api

data class InitiateRechargeRequest(
    val method: String,
    val amount: Double
)
