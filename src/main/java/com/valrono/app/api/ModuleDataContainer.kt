/*
 * Pairs a nullable ModuleInfo with nullable FormTemplateData, so callers must null-check each.
 */
package com.valrono.app.api

data class ModuleDataContainer(
    val module: ModuleInfo?,
    val template: FormTemplateData?
)
