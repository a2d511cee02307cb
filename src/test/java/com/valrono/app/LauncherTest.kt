package com.valrono.app

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LauncherTest {
    @Test
    fun launcherShowsTheLoginScreenWhenSignedOut() {
        val intro = Robolectric.buildActivity(IntroActivity::class.java).setup().get()
        assertEquals("Continue with Google", intro.findViewById<TextView>(R.id.btnGoogleLogin).text.toString())
    }
}
