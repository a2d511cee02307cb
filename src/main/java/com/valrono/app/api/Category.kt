/*
 * Category id and name, each defaulted so it can be built without arguments.
 */
package com.valrono.app.api

data class Category(
    val id: Int = 0,
    val name: String = ""
)
