/*
 * Wraps one slug with its related slugs, queries, review total and review permission, mapping
 * snake_case keys through SerializedName.
 */
package com.valrono.app.api

import com.google.gson.annotations.SerializedName

data class ProductSlugData(
    val pslug: ProductSlug,
    @SerializedName("related_slugs") val relatedSlugs: List<RelatedSlug> = emptyList(),
    val queries: List<ProductQuery> = emptyList(),
    @SerializedName("reviews_total") val reviewsTotal: Int = 0,
    @SerializedName("can_review") val canReview: Boolean = false
)
