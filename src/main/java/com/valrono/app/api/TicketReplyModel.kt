/*
 * Holds one ticket reply; is_admin is typed Int rather than Boolean, and the date may be null.
 */
package com.valrono.app.api

data class TicketReplyModel(
    val id: Int,
    val reply: String,
    val is_admin: Int,
    val formatted_date: String?
)
