package com.valrono.app.api

// ── Recently Purchased ──
data class RecentlyPurchasedResponse(
    val status: Boolean,
    val message: String? = null,
    val data: List<RecentProduct>? = null
)
