/*
 * Wraps home data with a status flag; data may be null.
 */
package com.valrono.app.api

data class HomeDataResponse(
    val status: Boolean,
    val data: HomeData?
)
