/*
 * Currency described by its code and symbol strings.
 */
package com.valrono.app.api

data class CurrencyModel(
    val code: String,
    val symbol: String
)
