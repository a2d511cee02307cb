package com.valrono.app.api

/** Single notification item */
data class NotificationItem(
    val id: String,
    val title: String,
    val message: String?,
    val date: String,
    val read: Boolean = false
)
