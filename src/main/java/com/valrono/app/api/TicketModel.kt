/*
 * Holds one ticket with its replies; has_admin_reply and replies default to false and an empty
 * list.
 */
package com.valrono.app.api

data class TicketModel(
    val id: Int,
    val ticket_id: String?,
    val subject: String,
    val order_id: String?,
    val status: String,
    val details: String,
    val formatted_date: String?,
    val has_admin_reply: Boolean = false,
    val replies: List<TicketReplyModel> = emptyList()
)
