/*
 * Builds one shared OkHttp client and a lazily created Retrofit ApiService with main-thread
 * callbacks. Every call passes through the retry interceptor, which resends GET requests after
 * IOExceptions. On each attempt it then passes through the maintenance interceptor, which opens a
 * maintenance screen for flagged 503 replies. DNS answers put IPv4 first, and onNetworkChanged
 * drops idle pooled connections.
 */
package com.valrono.app.api

import android.app.Application
import android.content.Intent

import com.valrono.app.utils.Config

import java.io.IOException
import java.net.InetAddress
import java.util.concurrent.TimeUnit

import okhttp3.ConnectionPool
import okhttp3.Dns
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response

import org.json.JSONObject

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {

    private val BASE_URL = Config.API

    private val maintenanceInterceptor = Interceptor { chain ->
        val response = chain.proceed(chain.request())
        if (response.code == 503) {
            try {
                // peekBody reads a copy, so Retrofit can still read the body after this check; a
                // non-JSON body throws and is caught below.
                val json = JSONObject(response.peekBody(Long.MAX_VALUE).string())
                if (json.optBoolean("is_maintenance", false)) {
                    val msgEn = json.optString("message",
                        "Security Update is in progress. Binzo Shop services are temporarily unavailable.")
                    val msgBn = json.optString("message_bn",
                        "Security Update এর জন্য Binzo Shop এর সকল সার্ভিস সাময়িকভাবে বন্ধ আছে।")
                    val endTime = json.optString("end_time", "")
                    // The interceptor holds no Context, so the running Application is fetched by
                    // reflection to start the activity.
                    val context = Class.forName("android.app.ActivityThread")
                        .getMethod("currentApplication").invoke(null) as Application
                    val intent = Intent(context, Class.forName("com.valrono.app.MaintenanceActivity")).apply {
                        putExtra("MSG_EN", msgEn)
                        putExtra("MSG_BN", msgBn)
                        putExtra("END_TIME", endTime)
                        // NEW_TASK is needed to start an activity from an Application context;
                        // CLEAR_TASK removes the screens already in that task.
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    }
                    context.startActivity(intent)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // The 503 response is returned in every case, so the caller still sees the error.
        response
    }

    // DNS ঠিকানা সাজায় — IPv4 আগে, IPv6 পরে
    private val ipv4FirstDns = object : Dns {
        override fun lookup(hostname: String): List<InetAddress> {
            // sortedBy puts false before true and otherwise keeps the order, so [v6a, v4a, v6b]
            // becomes [v4a, v6a, v6b].
            return Dns.SYSTEM.lookup(hostname)
                .sortedBy { it.address.size != 4 } // IPv4 আগে
        }
    }

    // Retry Interceptor — IOException হলে GET request সর্বোচ্চ ২বার retry করবে
    private val retryInterceptor = Interceptor { chain ->
        val request = chain.request()
        var response: Response? = null
        var retries = 0

        while (response == null) {
            try {
                response = chain.proceed(request)
            } catch (e: IOException) {
                // GET হলে retry, অন্য method হলে নয়
                val isIdempotent = request.method == "GET"
                // The check retries < 2 allows at most three attempts, waiting 500 ms and then
                // 1500 ms on the calling thread; a canceled call is not retried.
                if (isIdempotent && retries < 2 && !chain.call().isCanceled()) {
                    retries++
                    Thread.sleep(if (retries == 1) 500L else 1500L)
                } else {
                    // Non-GET requests, and a GET that fails a third time, rethrow the original
                    // exception.
                    throw e
                }
            }
        }
        response
    }

    val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .writeTimeout(25, TimeUnit.SECONDS)
        .callTimeout(45, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .dns(ipv4FirstDns)
        .connectionPool(ConnectionPool(5, 20, TimeUnit.SECONDS))
        .addInterceptor(retryInterceptor) // retry আগে, maintenance পরে
        .addInterceptor(maintenanceInterceptor)
        .build()

    private val api: ApiService by lazy {
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .client(client)
            // Callbacks on the main thread, as Retrofit does by itself only when it detects Dalvik.
            .callbackExecutor { android.os.Handler(android.os.Looper.getMainLooper()).post(it) }
            .build()
            .create(ApiService::class.java)
    }

    fun getInstance(): ApiService = api

    // নেটওয়ার্ক বদলালে connection pool refresh
    fun onNetworkChanged() {
        // Only idle connections are closed; calls in flight keep their connections until they
        // finish.
        client.connectionPool.evictAll()
    }
}
