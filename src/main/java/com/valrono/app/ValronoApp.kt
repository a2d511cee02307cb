package com.valrono.app

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.valrono.app.utils.AppLock
import com.valrono.app.utils.NetworkWatch
import com.valrono.app.utils.ThemePrefs

/**
 * Starts what no screen starts: the network watch, the saved theme, and the app lock, which puts
 * the PIN screen up whenever the app comes to the foreground with a PIN set.
 */
class ValronoApp : Application() {

    private var started = 0

    override fun onCreate() {
        super.onCreate()
        NetworkWatch.start(this)
        ThemePrefs.apply(ThemePrefs.get(this))
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityStarted(a: Activity) { if (started++ == 0) AppLock.onForeground(a) }
            override fun onActivityStopped(a: Activity) { started-- }
            override fun onActivityCreated(a: Activity, b: Bundle?) {}
            override fun onActivityResumed(a: Activity) {}
            override fun onActivityPaused(a: Activity) {}
            override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}
            override fun onActivityDestroyed(a: Activity) {}
        })
    }
}
