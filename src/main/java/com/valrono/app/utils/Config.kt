package com.valrono.app.utils

import com.valrono.app.BuildConfig

/**
 * Where the shop lives. The JVM system property `valrono.site` overrides the site, so that a run
 * on a development machine (the stub server in stubs/) is pointed at that machine.
 */
object Config {
    private val override: String? = System.getProperty("valrono.site")
    val SITE: String = (override ?: BuildConfig.SITE_URL).trimEnd('/')
    private val IMG: String = (override ?: BuildConfig.IMG_URL).trimEnd('/')
    /** Base URL of ApiService; it must end with "/". */
    val API = "$SITE/api/"

    /** Full address of an image path sent by the server; full URLs pass through, blank gives null. */
    fun img(path: String?): String? = when {
        path.isNullOrBlank() -> null
        path.startsWith("http") -> path
        else -> "$IMG/${path.trimStart('/')}"
    }

    /** Full address of a page of the site, e.g. web("/coupons"). */
    fun web(path: String) = SITE + path
}
