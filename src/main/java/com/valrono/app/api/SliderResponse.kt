/*
 * Envelope holding a status flag and the list of slider entries.
 */
package com.valrono.app.api

data class SliderResponse(
    val status: Boolean,
    val data: List<SliderItem> = emptyList()
)
