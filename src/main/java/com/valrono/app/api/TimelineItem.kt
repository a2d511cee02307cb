/*
 * Pairs a status string with its date string, both non-null.
 */
package com.valrono.app.api

data class TimelineItem(
    val status: String,
    val date: String
)
