/*
 * Lists six fixed tab identifiers, in declaration order.
 */
package com.valrono.app.utils

enum class NavTab { HOME, SEARCH, CATEGORY, ORDERS, WHATSAPP, ACCOUNT }
