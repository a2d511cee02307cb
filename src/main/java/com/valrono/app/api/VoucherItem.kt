/*
 * Pairs a label with a code, both declared as non-null strings.
 */
package com.valrono.app.api

data class VoucherItem(val label: String, val code: String)
