/*
 * Pairs a boolean status with a nullable ModuleDataContainer payload.
 */
package com.valrono.app.api

data class ProductModuleResponse(
    val status: Boolean,
    val data: ModuleDataContainer?
)
