/*
 * Currency list with a nullable suggested currency alongside the available currencies.
 */
package com.valrono.app.api

data class CurrencyListResponse(
    val status: Boolean,
    val suggested_currency: String?,
    val currencies: List<CurrencyModel>
)
