/*
 * Shows a maintenance notice with English and Bengali messages from intent extras, falling back to
 * built-in text when an extra is missing, and optionally a countdown to an END_TIME extra.
 * onCreate parses the end time and, if it is still in the future, shows the timer row and calls
 * startTimer. startTimer keeps the running CountDownTimer in a field so onDestroy can cancel it.
 * Pressing back closes the app instead of returning to earlier screens.
 */
package com.valrono.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import java.text.SimpleDateFormat
import java.util.Locale

class MaintenanceActivity : AppCompatActivity() {

    /**
     * Stays null when no countdown was started; onDestroy cancels it only if set.
     */
    private var countDownTimer: CountDownTimer? = null

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        super.onBackPressed()
        // finishAffinity also finishes the activities below this one in the task, so back cannot
        // reveal the screens the notice covers.
        finishAffinity() // Closes the whole app when back is pressed
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_maintenance)

        val tvMessageEn = findViewById<TextView>(R.id.tvMessageEn)
        val tvMessageBn = findViewById<TextView>(R.id.tvMessageBn)
        
        val layoutTimer = findViewById<LinearLayout>(R.id.layoutTimer)
        val tvDays = findViewById<TextView>(R.id.tvDays)
        val tvHours = findViewById<TextView>(R.id.tvHours)
        val tvMins = findViewById<TextView>(R.id.tvMins)
        val tvSecs = findViewById<TextView>(R.id.tvSecs)
        
        val btnWhatsApp = findViewById<CardView>(R.id.btnWhatsApp)

        // রেস্ট্রিকশন ডেটা লোড করা
        val messageEn = intent.getStringExtra("MSG_EN") ?: "Security Update is in progress. Acme Store services are temporarily unavailable."
        // Fallback Bengali text used when the MSG_BN extra is absent.
        val messageBn = intent.getStringExtra("MSG_BN") ?: "Security Update \u098f\u09b0 \u099c\u09a8\u09cd\u09af Acme Store \u098f\u09b0 \u09b8\u0995\u09b2 \u09b8\u09be\u09b0\u09cd\u09ad\u09bf\u09b8 \u09b8\u09be\u09ae\u09df\u09bf\u0995\u09ad\u09be\u09ac\u09c7 \u09ac\u09a8\u09cd\u09a7 \u0986\u099b\u09c7\u0964"
        // Optional; when it is null or empty the timer row is hidden and no countdown runs.
        val endTimeStr = intent.getStringExtra("END_TIME")

        tvMessageEn.text = messageEn
        tvMessageBn.text = messageBn

        // WhatsApp Button listener
        btnWhatsApp.setOnClickListener {
            val whatsappUrl = "https://whatsapp.com/channel/EXAMPLE_CHANNEL_ID"
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(whatsappUrl)))
        }

        if (!endTimeStr.isNullOrEmpty()) {
            try {
                // ISO format ("yyyy-MM-dd'T'HH:mm") if it contains 'T', otherwise "yyyy-MM-dd HH:mm:ss"
                val pattern = if (endTimeStr.contains("T")) "yyyy-MM-dd'T'HH:mm" else "yyyy-MM-dd HH:mm:ss"
                // Parsing uses the device time zone. Text that does not match the chosen pattern
                // throws ParseException, which the catch below handles by hiding the timer.
                val dateObj = SimpleDateFormat(pattern, Locale.getDefault()).parse(endTimeStr)
                if (dateObj != null) {
                    val currentTime = System.currentTimeMillis()
                    val targetTime = dateObj.time
                    // The difference is in milliseconds. Zero or negative means the end time has
                    // already passed.
                    val timeDifference = targetTime - currentTime

                    if (timeDifference > 0) {
                        layoutTimer.visibility = View.VISIBLE
                        startTimer(timeDifference, tvDays, tvHours, tvMins, tvSecs)
                        // Returning here skips the GONE assignment that handles a past end time.
                        return
                    }
                    layoutTimer.visibility = View.GONE // সময় শেষ হয়ে গেলে টাইমার হাইড
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // Any parse or setup failure leaves the notice without a timer rather than
                // crashing the screen.
                layoutTimer.visibility = View.GONE
            }
        } else {
            // যদি কোনো timedate না থাকে, টাইমার হাইড করে দিন
            layoutTimer.visibility = View.GONE
        }
    }

    private fun startTimer(timeInMillis: Long, tvDays: TextView, tvHours: TextView, tvMins: TextView, tvSecs: TextView) {
        // Ticks every 1000 ms until timeInMillis runs out. The first onTick runs right after
        // start(), so the fields fill at once.
        countDownTimer = object : CountDownTimer(timeInMillis, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Days are not wrapped, unlike the other units. For example, 90,061,000 ms gives 1
                // day, 1 hour, 1 minute and 1 second, shown as 01 01 01 01.
                val days = (millisUntilFinished / (1000 * 60 * 60 * 24)).toInt()
                val hours = ((millisUntilFinished / (1000 * 60 * 60)) % 24).toInt()
                val minutes = ((millisUntilFinished / (1000 * 60)) % 60).toInt()
                val seconds = ((millisUntilFinished / 1000) % 60).toInt()

                tvDays.text = String.format("%02d", days)
                tvHours.text = String.format("%02d", hours)
                tvMins.text = String.format("%02d", minutes)
                tvSecs.text = String.format("%02d", seconds)
            }

            // The last tick can stop above zero, so all fields are forced to 00. The notice itself
            // stays open.
            override fun onFinish() {
                tvDays.text = "00"
                tvHours.text = "00"
                tvMins.text = "00"
                tvSecs.text = "00"
            }
        }.start()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops further onTick calls from writing to views of a destroyed activity.
        countDownTimer?.cancel()
    }
}
