/*
 * Names a module and its form template, with Gson mapping the JSON key form_template to
 * formTemplate.
 */
package com.valrono.app.api

import com.google.gson.annotations.SerializedName

data class ModuleInfo(
    val name: String,
    @SerializedName("form_template")
    val formTemplate: String
)
