/*
 * Response holding a status flag and a single ticket object.
 */
package com.valrono.app.api

data class TicketDetailResponse(
    val status: Boolean,
    val ticket: TicketModel
)
