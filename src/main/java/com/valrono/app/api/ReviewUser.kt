/*
 * Review author as parsed by Gson; only the full_name key is read.
 */
package com.valrono.app.api

import com.google.gson.annotations.SerializedName

data class ReviewUser(
    @SerializedName("full_name") val fullName: String? = null
)
