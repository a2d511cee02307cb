/*
 * Contact fields, all nullable and defaulting to null; JSON full_name maps to fullName.
 */
package com.valrono.app.api

import com.google.gson.annotations.SerializedName

data class MeData(
    @SerializedName("full_name")
    val fullName: String? = null,
    val email: String? = null,
    val phone: String? = null,
    val whatsapp: String? = null
)
