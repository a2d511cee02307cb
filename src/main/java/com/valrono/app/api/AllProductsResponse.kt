/*
 * Product-listing result: status, category filters and one product page, each field with a
 * default.
 */
package com.valrono.app.api

data class AllProductsResponse(
    val status: Boolean = false,
    val categories: List<Category> = emptyList(),
    val products: ProductPagination = ProductPagination()
)
