/*
 * Short user record whose fullName is read from the full_name JSON key.
 */
package com.valrono.app.api

import com.google.gson.annotations.SerializedName

data class UserShortInfo(val id: Int, @SerializedName("full_name") val fullName: String?)
