/*
 * Groups one response's tickets, recent orders and user with a status flag.
 */
package com.valrono.app.api

data class TicketIndexResponse(
    val status: Boolean,
    val tickets: List<TicketModel>,
    val recent_orders: List<TicketOrderModel>,
    val user: TicketUserModel
)
