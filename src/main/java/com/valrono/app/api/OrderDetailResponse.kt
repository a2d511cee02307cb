/*
 * Envelope pairing a status flag and optional message with nullable order detail data.
 */
package com.valrono.app.api

data class OrderDetailResponse(
    val status: Boolean,
    val message: String?,
    val data: OrderDetailData?
)
