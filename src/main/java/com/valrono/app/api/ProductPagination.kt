/*
 * Holds one page of products; both page numbers default to 1 and the list to empty.
 */
package com.valrono.app.api

import com.google.gson.annotations.SerializedName

data class ProductPagination(
    @SerializedName("current_page") val currentPage: Int = 1,
    @SerializedName("last_page") val lastPage: Int = 1,
    val data: List<Product> = emptyList()
)
