/*
 * Holds a user's id, name, email and balance as a Double.
 */
package com.valrono.app.api

data class UserData(val id: Int, val name: String, val email: String, val balance: Double)
