package com.valrono.app.ui

import com.valrono.app.api.DashboardResponse

/**
 * Contract between the main activity (the dashboard host) and the bottom-tab pages
 * it shows. Pages receive the dashboard data through [onDash].
 */
interface MainPage {
    fun onDash(d: DashboardResponse)
    /**
     * An optional hook; pages that don't override it ignore this event.
     */
    fun onOnline() {}
}
