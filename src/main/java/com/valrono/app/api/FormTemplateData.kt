/*
 * Holds a named form definition whose field and condition lists default to empty.
 */
package com.valrono.app.api

data class FormTemplateData(
    val name: String,
    val template: List<FormField> = emptyList(),
    val conditions: List<FormCondition> = emptyList()
)
