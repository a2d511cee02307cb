/*
 * Holds a status flag plus an optional message and MeData payload, both defaulting to null.
 */
package com.valrono.app.api

data class MeResponse(
    val status: Boolean,
    val message: String? = null,
    val data: MeData? = null
)
