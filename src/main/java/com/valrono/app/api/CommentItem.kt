/*
 * Comment entry holding its date and text, both as strings.
 */
package com.valrono.app.api

data class CommentItem(
    val date: String,
    val text: String
)
