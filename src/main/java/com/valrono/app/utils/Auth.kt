package com.valrono.app.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.valrono.app.IntroActivity
import com.valrono.app.SessionManager

/** Signing in and out. */
object Auth {

    fun saveLogin(ctx: Context, name: String, email: String, token: String) =
        SessionManager(ctx).saveLoginSession(name, email, token)

    /** Ends the session and the Google sign-in, then shows the login screen on a new task. */
    fun logout(a: Activity) {
        SessionManager(a).logout()
        GoogleLogin.signOut(a) {}
        a.startActivity(Intent(a, IntroActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        a.finish()
    }

    /** Options of the legacy Google sign-in; the ID token is issued for the shop's web client. */
    fun googleOptions(): GoogleSignInOptions =
        GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
            .requestEmail()
            .build()
}
