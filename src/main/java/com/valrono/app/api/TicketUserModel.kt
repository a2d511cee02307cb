/*
 * Holds the user's contact details; name, email and whatsapp may each be null.
 */
package com.valrono.app.api

data class TicketUserModel(
    val name: String?,
    val email: String?,
    val whatsapp: String?
)
