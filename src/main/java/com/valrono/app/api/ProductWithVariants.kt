/*
 * A product with its variant list, plus optional module and content.
 */
package com.valrono.app.api

data class ProductWithVariants(
    val id: Int,
    val name: String,
    val module: String?,
    val variants: List<VariantData> = emptyList(),
    val content: ProductContent?
)
