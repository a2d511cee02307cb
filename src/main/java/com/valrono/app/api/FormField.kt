/*
 * Lists a field's type, label, name, placeholder and flags, plus FormOption choices; all
 * properties nullable.
 */
package com.valrono.app.api

data class FormField(
    val type: String?,
    val subtype: String?,
    val required: Boolean?,
    val label: String?,
    val name: String?,
    val placeholder: String?,
    val description: String?,
    val className: String?,
    val multiple: Boolean?,
    val values: List<FormOption>?
)
