/*
 * Envelope for an order preview, whose data and message may both be null.
 */
package com.valrono.app.api

data class OrderPreviewResponse(
    val status: Boolean,
    val data: OrderPreviewResult?,
    val message: String?
)
