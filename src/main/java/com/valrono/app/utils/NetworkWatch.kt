package com.valrono.app.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import com.valrono.app.api.RetrofitClient

/** Tracks whether the phone has a usable network and tells listeners on changes. */
object NetworkWatch {
    /**
     * Starts true, so nothing reports offline before start runs.
     */
    @Volatile var online = true
        private set
    private val main = Handler(Looper.getMainLooper())
    private val listeners = mutableSetOf<(Boolean) -> Unit>()
    private var current: Network? = null

    /** Start watching. */
    fun start(ctx: Context) {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Only a network with the internet capability counts as online.
        online = cm.activeNetwork?.let { cm.getNetworkCapabilities(it) }
            ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
        try {
            cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    // The first network after start is not a switch, because current is still
                    // null.
                    val switched = current != null && current != network
                    current = network
                    // A new/changed route, or coming back online: tell the
                    // client so future calls don't reuse old connections.
                    if (switched || !online) RetrofitClient.onNetworkChanged()
                    set(true)
                }
                override fun onLost(network: Network) {
                    // Only losing the tracked network clears current; losing some other network
                    // leaves it set.
                    if (network == current) current = null
                    RetrofitClient.onNetworkChanged()
                    // Don't flip offline instantly -- confirm it stayed gone.
                    main.postDelayed({ if (current == null) set(false) }, 1500)
                }
            })
        } catch (_: Exception) { /* keep the initial value */ }
    }

    private fun set(v: Boolean) {
        // Repeated values are dropped, so listeners hear only real changes.
        if (online == v) return
        online = v
        // The copy lets a listener call stop on itself while the list is being notified.
        main.post { listeners.toList().forEach { it(v) } }
    }

    /** Subscribe / unsubscribe to online changes; listeners run on the main thread. */
    fun listen(l: (Boolean) -> Unit) { listeners.add(l) }
    fun stop(l: (Boolean) -> Unit) { listeners.remove(l) }
}
