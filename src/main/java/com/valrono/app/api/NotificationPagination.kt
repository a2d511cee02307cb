/*
 * Holds one page of NotificationItem entries, with current_page and last_page mapped by Gson; the
 * constructor defaults give page 1 of 1 with no items.
 */
package com.valrono.app.api

import com.google.gson.annotations.SerializedName

data class NotificationPagination(
    @SerializedName("current_page") val currentPage: Int = 1,
    @SerializedName("last_page")    val lastPage: Int = 1,
    val data: List<NotificationItem> = emptyList()
)
