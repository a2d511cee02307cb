/*
 * Receives Firebase Cloud Messaging events: each new registration token is stored through
 * SessionManager, and each incoming message becomes a system notification. onMessageReceived reads
 * title, message, type and order_id from the data payload, keeps default text for missing keys,
 * and passes the four values to showNotification. showNotification picks the screen to open from
 * the type, wraps it in a one-shot PendingIntent, creates the high-importance channel on Android O
 * and later, then posts the notification.
 */
package com.valrono.app.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import com.valrono.app.MainActivity
import com.valrono.app.MyOrdersActivity
import com.valrono.app.NotificationsActivity
import com.valrono.app.OrderDetailsActivity
import com.valrono.app.R
import com.valrono.app.SessionManager
import com.valrono.app.SupportActivity
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MyFirebaseMessagingService : FirebaseMessagingService() {

    companion object {
       /**
        * The builder and the channel below use the same id, so on Android O and later the
        * notification is posted into the channel created here.
        */
       private const val CHANNEL_ID = "valrono_notifications"
       private const val CHANNEL_NAME = "ValroNo App Notifications"
    }

    /**
     * Called when a registration token is issued or replaced; the new value is persisted through
     * SessionManager and nothing else happens here.
     */
    override fun onNewToken(token: String) {
       super.onNewToken(token)
       val sessionManager = SessionManager(applicationContext)
       sessionManager.saveFCMToken(token)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
       super.onMessageReceived(remoteMessage)

       var title = "ValroNo"
       var message = "You have a new notification"
       var type: String? = null
       var orderId: String? = null

       // Check if message contains a data payload.
       if (remoteMessage.data.isNotEmpty()) {
           // Absent keys keep the defaults; with an empty data map, type and orderId stay null, so
           // the notification opens MainActivity.
           title = remoteMessage.data["title"] ?: title
           message = remoteMessage.data["message"] ?: message
           type = remoteMessage.data["type"]
           orderId = remoteMessage.data["order_id"]
       }

       showNotification(title, message, type, orderId)
    }

    private fun showNotification(title: String, message: String, type: String?, orderId: String?) {
       // Branch order matters: type "order_update" with order_id "A1" opens OrderDetailsActivity
       // with ORDER_ID "A1", while the same type with a null or empty order_id falls through to
       // MyOrdersActivity; a null or unknown type opens MainActivity.
       val intent = if (type == "order_update" && !orderId.isNullOrEmpty()) {
           Intent(this, OrderDetailsActivity::class.java).apply {
               putExtra("ORDER_ID", orderId)
               // CLEAR_TOP with SINGLE_TOP removes activities above an existing instance and hands
               // it this intent instead of starting a second copy.
               addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
           }
       } else if (type == "order_update") {
           Intent(this, MyOrdersActivity::class.java).apply {
               addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
           }
       } else if (type == "custom_notify" || type == "custom") {
           Intent(this, NotificationsActivity::class.java).apply {
               addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
           }
       } else if (type == "ticket_reply") {
           Intent(this, SupportActivity::class.java).apply {
               putExtra("OPEN_HISTORY", true)
               addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
           }
       } else {
           Intent(this, MainActivity::class.java).apply {
               addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
           }
       }

       // A request code taken from the current time truncated to Int gives each notification its
       // own PendingIntent, so one message's extras do not replace another's; ONE_SHOT allows a
       // single use and IMMUTABLE keeps receivers from altering the intent.
       val pendingIntent = PendingIntent.getActivity(
           this,
           System.currentTimeMillis().toInt(),
           intent,
           PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
       )

       val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
       val notificationBuilder = NotificationCompat.Builder(this, CHANNEL_ID)
           .setSmallIcon(R.drawable.ic_stat_binzo)
           .setColor(0xFFEE5622.toInt())
           .setContentTitle(title)
           .setContentText(message)
           .setAutoCancel(true)
           .setSound(defaultSoundUri)
           .setContentIntent(pendingIntent)
           .setPriority(NotificationCompat.PRIORITY_HIGH)

       val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

       // Since Android Oreo, notification channels are needed.
       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
           val channel = NotificationChannel(
               CHANNEL_ID,
               CHANNEL_NAME,
               NotificationManager.IMPORTANCE_HIGH
           )
           channel.description = "ValroNo Notifications"
           channel.enableLights(true)
           channel.lightColor = android.graphics.Color.RED
           channel.enableVibration(true)
           notificationManager.createNotificationChannel(channel)
       }

       // The id comes from the same time value, so separate messages show as separate
       // notifications; two posted in the same millisecond share an id and the later replaces the
       // earlier.
       notificationManager.notify(System.currentTimeMillis().toInt(), notificationBuilder.build())
    }
}
