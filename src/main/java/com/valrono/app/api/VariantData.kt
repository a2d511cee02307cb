/*
 * Describes one variant, keeping quantity, price and buy rate as nullable strings.
 */
package com.valrono.app.api

import com.google.gson.annotations.SerializedName

/**
 * Discounted price, delivery time and deliverables accept both snake_case and camelCase JSON keys.
 */
data class VariantData(val id: Int, val name: String?, val quantity: String?, val price: String?, @SerializedName("buy_rate") val buyRate: String?, @SerializedName("discountedPrice", alternate = ["discounted_price"]) val discountedPrice: String? = null, @SerializedName("delivery_time", alternate = ["deliveryTime"]) val deliveryTime: String? = null, @SerializedName("has_deliverables", alternate = ["hasDeliverables"]) val hasDeliverables: Boolean? = null, @SerializedName("api_service_type") val apiServiceType: String? = null, val preorder: Boolean? = false)
