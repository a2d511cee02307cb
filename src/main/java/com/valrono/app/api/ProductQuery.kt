/*
 * Holds an id and query text with an optional reply and UserShortInfo.
 */
package com.valrono.app.api

data class ProductQuery(
    val id: Int,
    val query: String,
    val reply: String?,
    val user: UserShortInfo?
)
