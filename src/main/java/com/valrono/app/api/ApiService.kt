/*
 * Declares the app's HTTP endpoints as a Retrofit service. Each method maps to one request and
 * returns a Call that sends nothing until the caller runs execute or enqueue; the body is then
 * parsed into the named response type. Paths have no leading slash, so each resolves against the
 * Retrofit base URL and keeps its own prefix. Authenticated methods take the Authorization value
 * as a parameter and send it unchanged, so callers pass the full header value on every call.
 * Retrofit drops null query, field and header arguments from the request.
 */
package com.valrono.app.api

import okhttp3.MultipartBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface ApiService {

    @GET("app/home-data")
    fun getHomeData(): Call<HomeDataResponse>


    @GET("app/slider")
    fun getSliders(): Call<SliderResponse>


    /**
     * page is always sent, while a null search, category or sort is left out of the query string,
     * so only the non-null filters reach the server.
     */
    @GET("app/all-products")
    fun getAllProducts(
        @Query("page") page: Int,
        @Query("search") search: String?,
        @Query("category") category: Int?,
        @Query("sort") sort: String?
    ): Call<AllProductsResponse>

    /**
     * token may be null; Retrofit then sends no Authorization header, and the same slug request
     * goes out without credentials.
     */
    @GET("app/v1/product-slug/{slug}")
    fun getProductSlugDetails(
        @Header("Authorization") token: String?,
        @Path("slug") slug: String
    ): Call<ProductSlugDetailsResponse>

    /**
     * The question travels as the form field query. The raw ResponseBody comes back unparsed, and
     * the caller must close it after reading.
     */
    @FormUrlEncoded
    @POST("app/v1/product-slug/{slug}/query")
    fun submitProductQuestion(
        @Header("Authorization") token: String,
        @Path("slug") slug: String,
        @Field("query") query: String
    ): Call<ResponseBody>

    @GET("app/v1/currencies")
    fun getCurrencies(
        @Header("Authorization") token: String
    ): Call<CurrencyListResponse>

    /**
     * Posts with no body; the variant id in the path is the only request data besides the header.
     */
    @POST("app/v1/stock-notify/{variant}")
    fun stockNotify(
        @Header("Authorization") token: String,
        @Path("variant") variantId: Int
    ): Call<StockNotifyResponse>

    /**
     * Needs no Authorization header; the product id goes in the path.
     */
    @GET("app/v1/product/{id}/module")
    fun getProductModule(
        @Path("id") productId: Int
    ): Call<ProductModuleResponse>

    /**
     * A null coupon is left out of the form; every other field is always sent.
     */
    @FormUrlEncoded
    @POST("app/v1/order/preview")
    fun previewOrder(
        @Header("Authorization") token: String,
        @Field("slug") slug: Int,
        @Field("product") product: Int,
        @Field("variant") variant: Int,
        @Field("quantity") quantity: Int,
        @Field("module_data") moduleData: String,
        @Field("coupon") coupon: String?
    ): Call<OrderPreviewResponse>

    /**
     * Sends the same slug, product, variant, quantity, module_data and coupon fields as
     * previewOrder, plus id and preorder_accept. A null coupon or preorder_accept is left out of
     * the form.
     */
    @FormUrlEncoded
    @POST("app/v1/order/confirm")
    fun confirmOrder(
        @Header("Authorization") token: String,
        @Field("id") id: String,
        @Field("slug") slug: Int,
        @Field("product") product: Int,
        @Field("variant") variant: Int,
        @Field("quantity") quantity: Int,
        @Field("module_data") moduleData: String,
        @Field("coupon") coupon: String?,
        @Field("preorder_accept") preorderAccept: Int?
    ): Call<OrderConfirmResponse>

    /**
     * Unauthenticated; both fields are non-null and are always posted.
     */
    @FormUrlEncoded
    @POST("app/ping")
    fun pingApp(
        @Field("device_id") deviceId: String,
        @Field("app_version") appVersion: String
    ): Call<CommonResponse>

    /**
     * page is always sent along with the header.
     */
    @GET("user/notifications")
    fun getNotifications(
        @Header("Authorization") token: String,
        @Query("page") page: Int
    ): Call<NotificationResponse>

    /**
     * A GET with no parameters beyond the header, parsed as CommonResponse.
     */
    @GET("user/notifications/read-all")
    fun markAllNotificationsRead(
        @Header("Authorization") token: String
    ): Call<CommonResponse>

    @GET("user/notifications/read/{id}")
    fun markNotificationRead(
        @Header("Authorization") token: String,
        @Path("id") id: String
    ): Call<CommonResponse>

    @FormUrlEncoded
    @POST("user/update-fcm-token")
    fun updateFCMToken(
        @Header("Authorization") token: String,
        @Field("fcm_token") fcmToken: String
    ): Call<CommonResponse>
    /**
     * Sent without an Authorization header. A null fcmToken is left out of the form; the other
     * three fields are always posted.
     */
    @FormUrlEncoded
    @POST("app/v1/auth/google")
    fun googleLogin(
        @Field("id_token") idToken: String,
        @Field("email") email: String,
        @Field("name") name: String,
        @Field("fcm_token") fcmToken: String?
    ): Call<LoginResponse>

    /**
     * Posts the chosen currency string as the only form field.
     */
    @FormUrlEncoded
    @POST("app/v1/wallet/setup")
    fun setupWalletCurrency(
        @Header("Authorization") token: String,
        @Field("currency") currency: String
    ): Call<CommonResponse>
    @GET("app/dashboard-data")
    fun getDashboardData(
        @Header("Authorization") token: String
    ): Call<DashboardResponse>

    /**
     * A null status leaves out that query parameter; page is always sent.
     */
    @GET("v1/user/orders")
    fun getUserOrders(
        @Header("Authorization") token: String,
        @Query("page") page: Int,
        @Query("status") status: String?
    ): Call<OrderListResponse>
    @GET("v1/user/wallet-summary")
    fun getWalletSummary(
        @Header("Authorization") token: String
    ): Call<WalletSummaryResponse>
    /**
     * A caller that leaves out perPage sends per_page=8 through the Kotlin default argument; a
     * null search or sort is omitted.
     */
    @GET("v1/user/recharges")
    fun getRecharges(
        @Header("Authorization") token: String,
        @Query("page") page: Int,
        @Query("search") search: String?,
        @Query("sort") sort: String?,
        @Query("per_page") perPage: Int = 8
    ): Call<RechargeHistoryResponse>
    @GET("v1/user/orders/{id}")
    fun getOrderDetails(
        @Header("Authorization") token: String,
        @Path("id") id: String
    ): Call<OrderDetailResponse>
    @GET("v1/user/level-info")
    fun getUserLevelInfo(
        @Header("Authorization") token: String
    ): Call<LevelInfoResponse>
    @GET("v1/user/transactions")
    fun getTransactions(
        @Header("Authorization") token: String,
        @Query("page") page: Int,
        @Query("search") search: String?,
        @Query("sort") sort: String?
    ): Call<TransactionResponse>
    /**
     * Parses into the same WalletSummaryResponse model as getWalletSummary, though it calls a
     * different path.
     */
    @GET("v1/user/wallet-balance")
    fun getWalletBalance(
        @Header("Authorization") token: String
    ): Call<WalletSummaryResponse>
    /**
     * telegramEnabled needs no header, while telegramStatus requires one; both parse into
     * TelegramStatusResponse.
     */
    @GET("app/v1/telegram/enabled")
    fun telegramEnabled(): Call<TelegramStatusResponse>

    @GET("app/v1/telegram/status")
    fun telegramStatus(@Header("Authorization") auth: String): Call<TelegramStatusResponse>
    @GET("app/v1/recently-purchased")
    fun getRecentlyPurchased(
        @Header("Authorization") token: String
    ): Call<RecentlyPurchasedResponse>

    @Multipart
    @POST("app/v1/upload")
    fun uploadFile(
        @Header("Authorization") token: String,
        @Part file: MultipartBody.Part
    ): Call<UploadResponse>

    /**
     * subject and details are always posted; a null order_id, whatsapp or email is left out of the
     * form.
     */
    @FormUrlEncoded
    @POST("app/v1/user/tickets")
    fun createTicket(
        @Header("Authorization") token: String,
        @Field("subject") subject: String,
        @Field("order_id") orderId: String?,
        @Field("whatsapp") whatsapp: String?,
        @Field("email") email: String?,
        @Field("details") details: String
    ): Call<CommonResponse>

    @GET("app/v1/user/tickets")
    fun getTickets(
        @Header("Authorization") token: String
    ): Call<TicketIndexResponse>

    @GET("app/v1/user/tickets/{id}")
    fun getTicketDetails(
        @Header("Authorization") token: String,
        @Path("id") id: Int
    ): Call<TicketDetailResponse>

    @FormUrlEncoded
    @POST("app/v1/user/tickets/{id}/reply")
    fun replyTicket(
        @Header("Authorization") token: String,
        @Path("id") id: Int,
        @Field("reply") reply: String
    ): Call<CommonResponse>
    @GET("app/v1/me")
    fun getMe(
        @Header("Authorization") token: String
    ): Call<MeResponse>

    /**
     * A null phone or whatsapp is not posted. The reply parses as MeResponse, the same model getMe
     * returns.
     */
    @FormUrlEncoded
    @POST("app/v1/me/update")
    fun updateMe(
        @Header("Authorization") token: String,
        @Field("phone") phone: String?,
        @Field("whatsapp") whatsapp: String?
    ): Call<MeResponse>

    // Review List Api
    @GET("app/v1/product-slug/{slug}/reviews")
    fun getReviews(
        @Path("slug") slug: String,
        @Query("page") page: Int
    ): Call<ReviewsResponse>

    /**
     * The parameter is named auth instead of token, but it fills the same Authorization header.
     */
    @GET("app/recharge/methods")
    fun getRechargeMethods(
        @Header("Authorization") auth: String
    ): Call<RechargeMethodsResponse>

    /**
     * The converter on the Retrofit instance serializes the request object as the whole body, so
     * this call is not form-encoded.
     */
    @POST("app/recharge/initiate")
    fun initiateRecharge(
        @Header("Authorization") auth: String,
        @Body body: InitiateRechargeRequest
    ): Call<InitiateRechargeResponse>


}
