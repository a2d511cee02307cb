/*
 * Category with a nullable image; id and name must be supplied.
 */
package com.valrono.app.api

data class CategoryItem(
    val id: Int,
    val name: String,
    val image: String?
)
