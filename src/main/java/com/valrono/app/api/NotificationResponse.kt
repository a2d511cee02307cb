package com.valrono.app.api

/** Response holding a page of notifications */
data class NotificationResponse(
    val status: Boolean,
    val data: NotificationPagination?
)
