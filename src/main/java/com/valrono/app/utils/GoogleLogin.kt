/*
 * Gets a Google ID token, email and name for the user, reporting them through onToken or a message
 * through onError. start asks the Credential Manager for a Google ID token credential. Any outcome
 * other than success or a cancel goes to legacy, which builds the older sign-in intent and hands
 * it to the caller's launchLegacy. The caller must then pass that activity's result to
 * onLegacyResult, which reads the account token or turns the ApiException status code into a
 * message. The companion's signOut clears both the Credential Manager state and the legacy client.
 */
package com.valrono.app.utils

import android.app.Activity
import android.content.Intent
import android.os.CancellationSignal
import android.util.Log
import androidx.activity.result.ActivityResult
import androidx.core.content.ContextCompat
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.common.api.ApiException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential

/**
 * sign-in with a google account.
 *
 * tries the credential manager first and falls back to the old
 * google sign-in popup when that does not give a google id token.
 *
 * everything returns the same three values: the google token, their
 * email and their name.
 */
class GoogleLogin(
    private val activity: Activity,
    private val launchLegacy: (Intent) -> Unit,
    private val onToken: (idToken: String, email: String, name: String) -> Unit,
    private val onError: (String) -> Unit
) {

    /** begin: credential manager first, legacy on any error except cancel. */
    fun start() {
        // This option asks only for a Sign in with Google credential for the given web client ID,
        // and that credential's token is what onToken receives.
        val option = GetSignInWithGoogleOption.Builder("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com").build()
        val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
        val cm = CredentialManager.create(activity)
        // The callback runs on the main executor, so onToken, onError and launchLegacy are all
        // called on the UI thread.
        cm.getCredentialAsync(
            activity,
            request,
            CancellationSignal(),
            ContextCompat.getMainExecutor(activity),
            object : CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {
                override fun onResult(result: GetCredentialResponse) {
                    val cred = result.credential
                    // Only a CustomCredential of the Google ID token type can be parsed here; any
                    // other credential type goes to the legacy popup instead of reporting an
                    // error.
                    if (cred is CustomCredential &&
                        cred.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
                        try {
                            // If createFrom cannot parse the credential's data, the catch logs it
                            // and falls back to legacy. g.id is passed as the email, and a missing
                            // display name becomes an empty string, so onToken always gets three
                            // non-null strings.
                            val g = GoogleIdTokenCredential.createFrom(cred.data)
                            onToken(g.idToken, g.id, g.displayName ?: "")
                        } catch (e: Exception) {
                            Log.e(TAG, "bad credential", e)
                            legacy()
                        }
                    } else {
                        legacy()
                    }
                }
                override fun onError(e: GetCredentialException) {
                    Log.w(TAG, "credential manager: ${e.type} ${e.message}")
                    // user cancelled: stay quiet
                    if (e is GetCredentialCancellationException) return
                    if (e is NoCredentialException) { legacy(); return }
                    // Every other exception type also goes to legacy, so a cancel is the only
                    // error that ends the flow with neither onToken nor onError.
                    legacy()
                }
            }
        )
    }

    /** legacy popup; reports through onError when it cannot be started. */
    private fun legacy() {
        try {
            // The same Auth.googleOptions() is used by signOut, so sign-out targets the same
            // client setup. Any exception from building the client or from launchLegacy becomes a
            // user message, because no further fallback exists.
            val client = GoogleSignIn.getClient(activity, Auth.googleOptions())
            launchLegacy(client.signInIntent)
        } catch (e: Exception) {
            onError("Google sign-in is not available on this phone. Please use Telegram login.")
        }
    }

    /** pass the legacy popup result in from the activity. messages are NOT
     *  shown when the user cancelled. */
    fun onLegacyResult(result: ActivityResult) {
        try {
            // getResult throws ApiException when the sign-in task failed; any other exception goes
            // to the generic catch at the end.
            val acct = GoogleSignIn.getSignedInAccountFromIntent(result.data)
                .getResult(ApiException::class.java)
            val token = acct.idToken
            // An account that comes back without an ID token is treated as a failure, because
            // onToken cannot be called without one.
            if (token.isNullOrEmpty()) {
                onError("Google did not send a sign-in key. Please try again.")
            } else {
                onToken(token, acct.email ?: "", acct.displayName ?: "")
            }
        } catch (e: ApiException) {
            Log.e(TAG, "legacy failed: ${e.statusCode}", e)
            // The two empty branches end silently, like a cancel. Any code not listed reports its
            // number, so code 8 shows "Google sign-in failed (code 8). Please try again."
            when (e.statusCode) {
                12501 -> { /* user backed out */ }
                16 -> { /* request was cancelled */ }
                7 ->
                    onError("Google could not connect (code 7). Check internet and Google Play services, then try again.")
                10 ->
                    onError("Google sign-in is not set up for this app version (code 10). Please use Telegram login, or update the app.")
                12500 ->
                    onError("Google Play services needs an update to sign in (code 12500).")
                else ->
                    onError("Google sign-in failed (code ${e.statusCode}). Please try again.")
            }
        } catch (e: Exception) {
            // report only when the popup came back OK
            if (result.resultCode == Activity.RESULT_OK) {
                onError("Google sign-in failed. Please try again.")
            }
        }
    }

    /**
     * signOut lives here so it can be called without building a GoogleLogin.
     */
    companion object {
        private const val TAG = "GoogleLogin"

        /** sign out of google on this device (credential manager + legacy). */
        fun signOut(activity: Activity, done: () -> Unit) {
            try {
                // Clearing is fire-and-forget: both callbacks are empty and any thrown exception
                // is swallowed, so done never waits for this step.
                CredentialManager.create(activity).clearCredentialStateAsync(
                    ClearCredentialStateRequest(),
                    null,
                    ContextCompat.getMainExecutor(activity),
                    object : CredentialManagerCallback<Void?, ClearCredentialException> {
                        override fun onResult(result: Void?) {}
                        override fun onError(e: ClearCredentialException) {}
                    }
                )
            } catch (_: Exception) {}
            // done fires when the legacy sign-out task completes, whether it succeeded or not, or
            // straight away if getting the client throws.
            try {
                GoogleSignIn.getClient(activity, Auth.googleOptions())
                    .signOut()
                    .addOnCompleteListener { done() }
            } catch (e: Exception) {
                done()
            }
        }
    }
}
