/*
 * Names one order by id, product and variant, all non-null strings.
 */
package com.valrono.app.api

data class TicketOrderModel(
    val id: String,
    val product_name: String,
    val variant_name: String
)
