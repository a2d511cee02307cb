/*
 * Pairs label and value text with a nullable selected flag.
 */
package com.valrono.app.api

data class FormOption(
    val label: String,
    val value: String,
    val selected: Boolean?
)
