/*
 * Pairs a level name with its threshold, both kept as strings.
 */
package com.valrono.app.api

data class LevelItem(
    val level: String,
    val threshold: String
)
