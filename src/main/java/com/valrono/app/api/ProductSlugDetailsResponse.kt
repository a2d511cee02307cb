/*
 * Response envelope pairing a status flag with optional slug details.
 */
package com.valrono.app.api

data class ProductSlugDetailsResponse(
    val status: Boolean,
    val data: ProductSlugData?
)
