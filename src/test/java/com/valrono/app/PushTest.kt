/*
 * Feeds data messages to MyFirebaseMessagingService the way FCM would and checks the notification
 * each one posts. It then builds the activity that the notification's tap intent names and waits
 * until that screen has loaded from the stub shop. A second test plants an FCM token in Firebase
 * Messaging's own store through reflection and calls onNewToken. It then follows the token through
 * SessionManager until a resumed MainActivity has sent it to the stub and the stub has counted
 * resume pings. Each test reseeds the stub and signs in the default account first.
 */
package com.valrono.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import com.valrono.app.service.MyFirebaseMessagingService
import com.valrono.stub.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 32: push messages, the FCM token and the ping on resume. */
@RunWith(RobolectricTestRunner::class)
class PushTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private val rina get() = Shop.state.accountByEmail("rina@example.com")!!

    @Before fun setUp() {
        Shop.fresh()
        Shop.signIn()
    }

    /** Delivers a push as FCM does and returns the notification it shows. */
    private fun push(vararg data: Pair<String, String>): Notification {
        // Cancelling all notifications first lets single() below see only the notification this
        // push posts.
        val manager = app.getSystemService(NotificationManager::class.java).apply { cancelAll() }
        // Each push goes through a freshly created service instance.
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        service.onMessageReceived(RemoteMessage.Builder("x@fcm.googleapis.com").setData(mapOf(*data)).build())
        // single() fails if the push posted no notification or more than one.
        return shadowOf(manager).allNotifications.single()
    }

    /** The intent that tapping [n] fires. */
    private fun tap(n: Notification): Intent = shadowOf(n.contentIntent).savedIntent

    @Test fun eachPushTypeOpensItsScreen() {
        val order = Shop.state.ordersOf(rina).first()
        val n = push("title" to "Order update", "message" to "Your order is delivered", "type" to "order_update", "order_id" to order.id)
        assertEquals("Order update", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Your order is delivered", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // Notifications use the app's own small status-bar icon.
        assertEquals(R.drawable.ic_stat_binzo, n.smallIcon.resId)
        // Building the activity from the tap intent reproduces what the user gets by tapping the
        // notification.
        val details = Robolectric.buildActivity(OrderDetailsActivity::class.java, tap(n)).setup().get()
        Shop.until("order details") { details.findViewById<TextView>(R.id.tvOrderId).text.toString() == order.id }

        // An order update without an id opens the Orders page of the main screen.
        val orders = Robolectric.buildActivity(MyOrdersActivity::class.java, tap(push("type" to "order_update"))).setup().get()
        // MyOrdersActivity forwards to MainActivity, and the forwarded intent is built here to
        // check that it lands on pager index 2.
        val toMain = shadowOf(orders).nextStartedActivity
        val main = Robolectric.buildActivity(MainActivity::class.java, toMain).setup().get()
        Shop.until("orders tab") { main.findViewById<ViewPager2>(R.id.mainPager).currentItem == 2 }

        // Both custom types open NotificationsActivity, whose list fills from the stub.
        for (type in listOf("custom_notify", "custom")) {
            val list = Robolectric.buildActivity(NotificationsActivity::class.java, tap(push("type" to type))).setup().get()
            Shop.until("notifications ($type)") { (list.findViewById<RecyclerView>(R.id.recyclerView).adapter?.itemCount ?: 0) > 0 }
        }

        val support = Robolectric.buildActivity(SupportActivity::class.java, tap(push("type" to "ticket_reply"))).setup().get()
        // A ticket reply opens SupportActivity with its history shown. The signed-in account has
        // three seeded tickets.
        Shop.until("ticket history") {
            support.findViewById<View>(R.id.layoutHistory).visibility == View.VISIBLE &&
                (support.findViewById<RecyclerView>(R.id.rvTickets).adapter?.itemCount ?: 0) == 3
        }

        // Any other message: the default texts, and the main screen.
        val other = push()
        // A push with no data falls back to these default title and text strings.
        assertEquals("ValroNo", other.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("You have a new notification", other.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // Tapping it opens MainActivity.
        assertEquals(MainActivity::class.java.name, tap(other).component!!.className)
        val home = Robolectric.buildActivity(MainActivity::class.java, tap(other)).setup().get()
        // The main screen stays open rather than finishing at once.
        assertFalse(home.isFinishing)
    }

    /** FCM issues [token]: it keeps the token in its store (where FirebaseMessaging.getToken reads it) and calls onNewToken. */
    private fun fcmIssues(token: String) {
        // fresh clears Firebase instances, so Firebase is started again before FirebaseMessaging
        // is used.
        Shop.startFirebase()
        FirebaseMessaging.getInstance()
        // getStore is a private static method of FirebaseMessaging. Reflection reaches the store
        // that getToken reads from.
        val store = FirebaseMessaging::class.java.getDeclaredMethod("getStore", Context::class.java)
            .apply { isAccessible = true }.invoke(null, app)
        @Suppress("DEPRECATION") val version = app.packageManager.getPackageInfo(app.packageName, 0).versionCode.toString()
        // The token is saved under the app's sender id and current version code, so that getToken
        // returns it for this app version.
        store.javaClass.getMethod("saveToken", String::class.java, String::class.java, String::class.java, String::class.java)
            .apply { isAccessible = true }.invoke(store, "", FirebaseApp.getInstance().options.gcmSenderId, token, version)
        // The service is told of the token only after it is stored, as FCM does.
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get().onNewToken(token)
    }

    @Test fun newTokenIsSavedThenSentOnResumeAndPingsGoOut() {
        val session = SessionManager(app)
        fcmIssues("fcm-token-2")
        // onNewToken saves the token in the session but does not mark it as sent.
        assertEquals("fcm-token-2", session.getFCMToken())
        assertFalse(session.isFCMTokenSentToServer())

        // The server can't be reached: nothing is marked sent.
        StubServer.stop()
        // On start, MainActivity tries to send the token. With the stub stopped, the attempt fails
        // and the flag stays false.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        Shop.settle(2500)
        assertFalse(session.isFCMTokenSentToServer())

        // The next resume reaches the server, which says yes.
        StubServer.start()
        // The next resume retries the send.
        main.pause().resume()
        // The stub has stored the token on the account, and the session marks it as sent.
        Shop.until("token sent") { rina.fcmToken == "fcm-token-2" && session.isFCMTokenSentToServer() }
        // The stub keeps one ping entry for this device, and the app reports its version in it.
        val ping = Shop.state.pings.values.single()
        assertEquals("v3.2", ping.appVersion)
        main.pause().resume()
        // Each resume pings again, so the second resume raises the entry's count to 2.
        Shop.until("second ping") { ping.count == 2 }
        // A sent token stays marked as sent.
        assertTrue(session.isFCMTokenSentToServer())
    }
}
