/*
 * Shows the signed-in user's profile and lets them save their phone and WhatsApp numbers. loadMe
 * fills the fields first from a JSON copy cached in shared preferences, then from the getMe call,
 * and writes a good response back to that cache. savePhoneWhatsApp sends the edited numbers
 * through updateMe and, on success, runs loadMe again to refresh both screen and cache. Numbers
 * pass through cleanForInput before display, so the user edits them without a country prefix or
 * leading zeros.
 */
package com.valrono.app

import android.content.Context
import android.os.Bundle
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import com.valrono.app.api.MeResponse
import com.valrono.app.api.RetrofitClient
import com.valrono.app.utils.NotificationPermissionHelper
import com.valrono.app.utils.Ui
import com.google.gson.Gson
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MyAccountActivity : AppCompatActivity() {

    /**
     * Set in onCreate before loadMe, which reads the auth token from it.
     */
    private lateinit var session: SessionManager

    private lateinit var etFullName: EditText
    private lateinit var etEmail: EditText
    private lateinit var etPhone: EditText
    private lateinit var etWhatsApp: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_account)
        Ui.unifyHeader(this)

        session = SessionManager(this)

        findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() }

        etFullName = findViewById(R.id.etFullName)
        etEmail = findViewById(R.id.etEmail)
        etPhone = findViewById(R.id.etPhone)
        etWhatsApp = findViewById(R.id.etWhatsApp)

        // Must run after the EditTexts are bound, because updateProfileUI writes into them.
        loadMe()

        findViewById<AppCompatButton>(R.id.btnSaveChanges).setOnClickListener {
            savePhoneWhatsApp()
        }
        // Notification permission check after the user is on a real screen.
        NotificationPermissionHelper.checkAndPromptForPermission(this)

    }

    private fun loadMe() {
        val token = session.getAuthToken()
        // Without a token the screen closes before any cache read or network call.
        if (token.isNullOrEmpty()) {
            Toast.makeText(this, "Please login first", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // Load from cache first
        val sharedPrefs = getSharedPreferences("BinzoUICache", Context.MODE_PRIVATE)
        // This value also decides, in the callbacks below, whether load errors are shown.
        val cachedMeJson = sharedPrefs.getString("cached_me_data", null)
        if (cachedMeJson != null) {
            try {
                // Malformed cached JSON throws and is only logged. The network load below still
                // runs.
                val cachedResponse = Gson().fromJson(cachedMeJson, MeResponse::class.java)
                if (cachedResponse?.data != null) {
                    updateProfileUI(cachedResponse)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        val bearer = "Bearer $token"
        RetrofitClient.getInstance().getMe(bearer).enqueue(object : Callback<MeResponse> {
            override fun onResponse(call: Call<MeResponse>, response: Response<MeResponse>) {
                val body = response.body()
                // A body with status false or no data counts as a failure, just like an HTTP
                // error.
                if (!response.isSuccessful || body == null || !body.status || body.data == null) {
                    // The error is shown only when nothing was loaded from cache, so cached values
                    // stay on screen without a message.
                    if (cachedMeJson == null) {
                        Toast.makeText(this@MyAccountActivity, body?.message ?: "Failed to load", Toast.LENGTH_SHORT).show()
                    }
                    return
                }

                // Only a fully valid response reaches here and replaces the cached copy, so
                // failures never overwrite good cached data.
                updateProfileUI(body)

                // Save to cache
                sharedPrefs.edit().putString("cached_me_data", Gson().toJson(body)).apply()
            }

            override fun onFailure(call: Call<MeResponse>, t: Throwable) {
                // As with a failed response, a network failure stays silent when cached data is
                // already shown.
                if (cachedMeJson == null) {
                    Toast.makeText(this@MyAccountActivity, "Network Error: ${t.message}", Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    private fun updateProfileUI(body: MeResponse) {
        // Missing fields become empty text rather than the string "null".
        etFullName.setText(body.data?.fullName ?: "")
        etEmail.setText(body.data?.email ?: "")

        // show without +880 to allow editing smoothly
        etPhone.setText(cleanForInput(body.data?.phone))
        etWhatsApp.setText(cleanForInput(body.data?.whatsapp))
    }

    private fun savePhoneWhatsApp() {
        val token = session.getAuthToken()
        if (token.isNullOrEmpty()) {
            Toast.makeText(this, "Please login first", Toast.LENGTH_SHORT).show()
            return
        }

        val bearer = "Bearer $token"
        // The numbers are sent as typed and trimmed, without the country prefix cleanForInput
        // removed. An empty field is sent as an empty string.
        val phone = etPhone.text?.toString()?.trim()
        val whatsapp = etWhatsApp.text?.toString()?.trim()

        RetrofitClient.getInstance().updateMe(bearer, phone, whatsapp).enqueue(object : Callback<MeResponse> {
            override fun onResponse(call: Call<MeResponse>, response: Response<MeResponse>) {
                val body = response.body()
                if (!response.isSuccessful || body == null || !body.status) {
                    Toast.makeText(this@MyAccountActivity, body?.message ?: "Save failed", Toast.LENGTH_SHORT).show()
                    return
                }
                // The success path then calls loadMe, which refetches the profile and overwrites
                // the cache with the saved values.
                Toast.makeText(this@MyAccountActivity, "Saved", Toast.LENGTH_SHORT).show()
                // Refresh
                loadMe()
            }

            override fun onFailure(call: Call<MeResponse>, t: Throwable) {
                Toast.makeText(this@MyAccountActivity, "Network Error: ${t.message}", Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Strips "+880", then "880", then all leading zeros, applied in that order to the trimmed
     * value. For example, "8800175" becomes "0175" and then "175", and "0" becomes "". Inner
     * spaces are kept.
     */
    private fun cleanForInput(v: String?): String {
        if (v.isNullOrEmpty()) return ""
        var x = v.trim()
        if (x.startsWith("+880")) x = x.removePrefix("+880")
        if (x.startsWith("880")) x = x.removePrefix("880")
        if (x.startsWith("0")) x = x.trimStart('0')
        return x
    }
}
