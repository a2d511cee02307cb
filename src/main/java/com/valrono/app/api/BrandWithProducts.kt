/*
 * Brand with its products; the list is empty when none are given.
 */
package com.valrono.app.api

data class BrandWithProducts(
    val id: Int,
    val name: String,
    val products: List<ProductWithVariants> = emptyList()
)
