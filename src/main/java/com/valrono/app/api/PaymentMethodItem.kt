/*
 * Describes one payment method and its fee; conversionRate is 1.0 when the constructor gets none.
 */
package com.valrono.app.api

import com.google.gson.annotations.SerializedName

data class PaymentMethodItem(
    val name: String,
    val fee: Double,
    val logo: String?,
    val currency: String?,
    @SerializedName("conversion_rate") val conversionRate: Double? = 1.0
)
