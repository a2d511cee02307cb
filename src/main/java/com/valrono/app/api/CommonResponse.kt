/*
 * Status flag with an optional message, returned by many endpoints.
 */
package com.valrono.app.api

data class CommonResponse(
    val status: Boolean,
    val message: String?
)
