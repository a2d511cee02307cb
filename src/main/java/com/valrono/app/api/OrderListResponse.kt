/*
 * A page of OrderItem rows with paging counters read from the current_page and last_page keys,
 * plus a total.
 */
package com.valrono.app.api

import com.google.gson.annotations.SerializedName

data class OrderListResponse(
    val status: Boolean,
    @SerializedName("current_page") val currentPage: Int,
    @SerializedName("last_page") val lastPage: Int,
    val total: Int,
    val data: List<OrderItem>
)
