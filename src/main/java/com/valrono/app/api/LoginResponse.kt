/*
 * Login result: a status flag plus nullable token, message and user data.
 */
package com.valrono.app.api

data class LoginResponse(
    val status: Boolean,
    val token: String?,
    val message: String?,
    val user: UserData?
)
