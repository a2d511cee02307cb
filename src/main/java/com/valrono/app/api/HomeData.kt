package com.valrono.app.api

import com.google.gson.annotations.SerializedName

// --- Home Data Models ---
data class HomeData(
    val sliders: List<SliderItem> = emptyList(),
    val categories: List<CategoryItem> = emptyList(),
    @SerializedName("exclusive_products") val exclusiveProducts: List<ExclusiveProduct> = emptyList()
)
