// Stand-in for the shop's server (NOT the real one): the records the stub keeps in memory.
// Catalogue prices, level thresholds, coupon amounts and gift cards are in the shop's base
// currency; wallet amounts, orders, transactions and recharges are in the account's currency.
package com.valrono.stub

import com.google.gson.JsonArray
import java.time.LocalDate

/** rate = units of this currency per 1 USD (the app shows "1 USD = rate CODE"). */
class Currency(val code: String, val symbol: String, val rate: Double)

/** fee is a percentage already included in the amount the user enters. */
class PayMethod(val name: String, val fee: Double, val logo: String?, val currency: String)

class Level(val name: String, val threshold: Double, val discountPercent: Double)

class Coupon(
    val code: String,
    val type: String, // "percent" or "fixed"
    val value: Double,
    val minOrder: Double,
    val maxDiscount: Double?,
    val expires: LocalDate?,
    val usesPerUser: Int?,
    val slugs: List<String>,
    val public: Boolean,
    val description: String,
) {
    /** account id -> times used. */
    val uses = mutableMapOf<Int, Int>()
}

class GiftCard(val code: String, val amount: Double) {
    var redeemedBy: Int? = null
    var redeemedAt: Long? = null
}

class CategoryRec(val id: Int, val name: String, val image: String?)

/** A module form: the template fields and their show-conditions, kept as the JSON the app reads. */
class FormModule(val name: String, val formTemplate: String, val template: JsonArray, val conditions: JsonArray)

class Content(
    val shortDesc: String?, val longDesc: String?, val longDescBn: String?, val howTo: String?, val howToBn: String?,
)

class Variant(
    val id: Int,
    val name: String,
    val price: Double,
    val discountedPrice: Double?,
    /** Stock for variants without codes; ignored when [codes] is set. */
    var stock: Int,
    /** Codes to deliver; when non-null the stock is the number of codes left. */
    val codes: ArrayDeque<String>?,
    val preorder: Boolean,
    val deliveryTime: String?,
    val apiServiceType: String?,
    val buyRate: Double?,
) {
    val available: Int get() = codes?.size ?: stock
    val unitPrice: Double get() = discountedPrice ?: price
}

class ProductRec(
    val id: Int, val name: String, var module: String?, val content: Content?,
    val instructions: List<String>, val variants: List<Variant>,
)

class Brand(val id: Int, val name: String, val products: List<ProductRec>)

class SlugRec(
    val id: Int, val name: String, val slug: String, val categoryId: Int,
    val smallImage: String?, val bigImage: String?, val content: Content?,
    val brands: List<Brand>, val related: List<String>, val exclusive: Boolean, val popularity: Int,
)

class Review(
    val id: Int, val slugId: Int, val accountId: Int?, val author: String,
    val query: String, var reply: String?, val createdAt: Long, var approved: Boolean,
)

class Account(val id: Int, var name: String, val email: String, var currency: String?, var balance: Double) {
    var points = 0
    var phone: String? = null
    var whatsapp: String? = null
    /** Linked Telegram username (without "@"), or null. */
    var telegram: String? = null
    val tokens = mutableListOf<String>()
    var fcmToken: String? = null
    var createdAt: Long = System.currentTimeMillis()
}

class Order(
    val id: String,
    val accountId: Int,
    val slug: SlugRec,
    val product: ProductRec,
    val variant: Variant,
    val quantity: Int,
    val currency: String,
    val mainPrice: Double,
    val discount: Double,
    val total: Double,
    val couponCode: String?,
    val moduleData: String,
    val preorder: Boolean,
    var status: String, // Pending, Processing, Completed, Cancelled, Refunded
    val createdAt: Long,
) {
    val codes = mutableListOf<String>()
    val timeline = mutableListOf<Pair<String, Long>>()
    val comments = mutableListOf<Pair<Long, String>>()
    var pointsEarned = 0
}

class Txn(
    val id: String, val accountId: Int, val title: String, val amount: Double, val positive: Boolean,
    val type: String, val balanceAfter: Double, val createdAt: Long,
)

class Recharge(
    val id: Int, val accountId: Int, val method: String,
    /** What the user entered (fee included), in [currency]. */
    val amount: Double,
    val fee: Double,
    /** What reaches the wallet on success: amount * 100 / (100 + fee%). */
    val credit: Double,
    val currency: String,
    var status: String, // Pending, Completed, Failed, Cancelled
    val createdAt: Long,
) {
    var finishedAt: Long? = null
}

class Notice(val id: String, val accountId: Int, val title: String, val message: String?, val createdAt: Long, var read: Boolean)

class Ticket(
    val id: Int, val number: String, val accountId: Int, val subject: String, val orderId: String?,
    val whatsapp: String?, val email: String?, val details: String, var status: String, val createdAt: Long,
) {
    val replies = mutableListOf<TicketReply>()
}

class TicketReply(val id: Int, val text: String, val isAdmin: Boolean, val createdAt: Long)

class StockAlert(val accountId: Int, val variantId: Int, val createdAt: Long)

class Upload(val id: String, val accountId: Int, val fileName: String, val contentType: String, val bytes: ByteArray, val createdAt: Long)

class Ping(val deviceId: String, var appVersion: String, var lastSeen: Long) {
    var count = 1
}

/** While enabled, every /api/ call answers 503 with these texts. */
class Maintenance(var enabled: Boolean, var message: String, var messageBn: String, var endTime: String)

class TelegramSettings(var enabled: Boolean, var botUsername: String?, var supportUrl: String?, var channelUrl: String?)

/** An order number handed out by preview and spent by confirm. */
class Preview(val id: String, val accountId: Int, val createdAt: Long)
