package com.valrono.app.utils

import android.app.Activity
import android.app.Dialog
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.core.graphics.createBitmap
import androidx.core.graphics.drawable.toDrawable
import androidx.core.graphics.toColorInt
import androidx.core.net.toUri
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.valrono.app.AllProductsActivity
import com.valrono.app.BnPointsActivity
import com.valrono.app.BnResellerActivity
import com.valrono.app.DashboardActivity
import com.valrono.app.IntroActivity
import com.valrono.app.MainActivity
import com.valrono.app.MyAccountActivity
import com.valrono.app.MyOrdersActivity
import com.valrono.app.NotificationsActivity
import com.valrono.app.R
import com.valrono.app.RedeemGiftCardActivity
import com.valrono.app.SearchActivity
import com.valrono.app.SessionManager
import com.valrono.app.SupportActivity
import com.valrono.app.TransactionHistoryActivity
import com.valrono.app.WalletRechargeActivity
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.io.File
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

object BottomNavHelper {

    fun setup(
        activity: Activity,
        current: NavTab,
        session: SessionManager,
        openLoginSheet: (() -> Unit)? = null
    ) {
        val navHomeRoot = activity.findViewById<View>(R.id.navHome) ?: return

        // 🟢 VIEWS INITIALIZATION
        val navSearchRoot = activity.findViewById<View>(R.id.navSearch)
        val navCategoryRoot = activity.findViewById<View>(R.id.navCategory)
        val navOrdersRoot = activity.findViewById<View>(R.id.navOrders)
        val navWhatsappRoot = activity.findViewById<View>(R.id.navWhatsapp)
        val navAccountRoot = activity.findViewById<View>(R.id.navAccount)

        val iconHome = activity.findViewById<ImageView>(R.id.iconHome)
        val iconSearch = activity.findViewById<ImageView>(R.id.iconSearch)
        val iconCategory = activity.findViewById<ImageView>(R.id.iconCategory)
        val iconOrders = activity.findViewById<ImageView>(R.id.iconOrders)
        val iconWhatsapp = activity.findViewById<ImageView>(R.id.iconWhatsapp)
        val iconAccount = activity.findViewById<ImageView>(R.id.iconAccount)

        // 🔥 NAVIGATION BAR KO THEEK KAREIN AUR UPAR UTHAYE
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            activity.window.navigationBarColor = Color.parseColor("#FFFFFF")
            val flags = activity.window.decorView.systemUiVisibility
            activity.window.decorView.systemUiVisibility = flags or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        } else {
            activity.window.navigationBarColor = Color.parseColor("#000000")
        }

        val rootContent = activity.findViewById<View>(android.R.id.content)
        // Bottom nav wrapper, inset padding isi par lagti hai
        val bottomNavParent = activity.findViewById<View>(R.id.bottomNavRoot)

        if (rootContent != null && bottomNavParent != null) {
            ViewCompat.setOnApplyWindowInsetsListener(rootContent) { _, insets ->
                val systemInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())

                // Phone system se bottom inset mangwao
                var bottomInset = systemInsets.bottom

                // Agar wo 0 hai to resources se nav bar ki height lo fallback
                if (bottomInset == 0) {
                    val resourceId = activity.resources.getIdentifier("navigation_bar_height", "dimen", "android")
                    if (resourceId > 0) {
                        bottomInset = activity.resources.getDimensionPixelSize(resourceId)
                    }
                }

                // 🔥 Bottom edge se 12dp extra dekar upar lift kar do!
                val originalMarginPx = (12 * activity.resources.displayMetrics.density).toInt()
                val extraLift = bottomInset + originalMarginPx

                // Layout wrapper par bottom padding chadha do taaki wo content se push ho jaye upar!
                bottomNavParent.setPadding(0, originalMarginPx, 0, extraLift)

                insets // Rootcontent ko pass kardo chain jari rakhne ke liye
            }
            rootContent.requestApplyInsets() // Screen load hotay hi turant fire karo!
        }

        // Highlight reset logic
        val allRoots = listOf(navHomeRoot, navSearchRoot, navCategoryRoot, navOrdersRoot, navWhatsappRoot, navAccountRoot)
        allRoots.forEach { it.isSelected = false }

        val allIcons = listOf(iconHome, iconSearch, iconCategory, iconOrders, iconWhatsapp, iconAccount)
        allIcons.forEach { it.isSelected = false }

        // Highlight current tab logic
        when (current) {
            NavTab.HOME -> { navHomeRoot.isSelected = true; iconHome.isSelected = true }
            NavTab.SEARCH -> { navSearchRoot.isSelected = true; iconSearch.isSelected = true }
            NavTab.CATEGORY -> { navCategoryRoot.isSelected = true; iconCategory.isSelected = true }
            NavTab.ORDERS -> { navOrdersRoot.isSelected = true; iconOrders.isSelected = true }
            NavTab.WHATSAPP -> { navWhatsappRoot.isSelected = true; iconWhatsapp.isSelected = true }
            NavTab.ACCOUNT -> { navAccountRoot.isSelected = true; iconAccount.isSelected = true }
        }

        // 🟢 NAVIGATION BACK STACK LOGIC
        navHomeRoot.setOnClickListener {
            navigateWithNoAnimation(activity, MainActivity::class.java)
        }

        navSearchRoot.setOnClickListener {
            navigateWithNoAnimation(activity, SearchActivity::class.java)
        }

        navCategoryRoot.setOnClickListener {
            navigateWithNoAnimation(activity, AllProductsActivity::class.java)
        }

        navOrdersRoot.setOnClickListener {
            if (session.isLoggedIn()) {
                navigateWithNoAnimation(activity, MyOrdersActivity::class.java)
            } else {
                triggerLoginSheet(activity, openLoginSheet)
            }
        }

        navAccountRoot.setOnClickListener {
            if (session.isLoggedIn()) {
                showAccountMenu(activity, session)
            } else {
                triggerLoginSheet(activity, openLoginSheet)
            }
        }

        navWhatsappRoot.setOnClickListener {
            showWhatsappMenu(activity)
        }
    }

    // 🟢 NAVIGATION HELPER FUNCTION
    private fun navigateWithNoAnimation(activity: Activity, targetClass: Class<*>) {
        if (activity.javaClass == targetClass) return
        val intent = Intent(activity, targetClass).apply {
            addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        }
        activity.startActivity(intent)
        activity.overridePendingTransition(0, 0)
    }

    private fun triggerLoginSheet(activity: Activity, openLoginSheet: (() -> Unit)?) {
        if (openLoginSheet != null) {
            openLoginSheet()
        } else {
            val intent = Intent(activity, MainActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION)
                putExtra("OPEN_LOGIN_SHEET", true)
            }
            activity.startActivity(intent)
            activity.overridePendingTransition(0, 0)
        }
    }

    fun showAccountMenu(activity: Activity, session: SessionManager) {
        // 🟢 Full-screen translucent dialog, sidebar ke liye
        val dialog = Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        dialog.setContentView(R.layout.layout_global_side_drawer)

        dialog.window?.apply {
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
            setBackgroundDrawable(Color.TRANSPARENT.toDrawable())
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setWindowAnimations(0)
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
            statusBarColor = Color.TRANSPARENT
            navigationBarColor = Color.TRANSPARENT
            decorView.systemUiVisibility = activity.window.decorView.systemUiVisibility
        }

        val drawerLayout = dialog.findViewById<DrawerLayout>(R.id.globalDrawerLayout)
        val transparentCloseArea = dialog.findViewById<View>(R.id.transparentCloseArea)
        drawerLayout.setScrimColor("#99000000".toColorInt())

        // Bind Profile Data inside Sidebar
        val tvNavUserName = dialog.findViewById<TextView>(R.id.tvNavUserName)
        val tvAppVersionSidebar = dialog.findViewById<TextView>(R.id.tvAppVersionSidebar)
        val btnCheckUpdateSidebar = dialog.findViewById<View>(R.id.btnCheckUpdateSidebar)

        // 🟢 GET REFERENCE TO THE NOTIFICATION BUBBLE SPOT
        val notifsLayout = dialog.findViewById<LinearLayout>(R.id.nav_notifications)
        val tvNotifBubble = notifsLayout?.getChildAt(2) as? TextView

        // Default state me hide rakho jab tak unread count na aaye
        tvNotifBubble?.visibility = View.GONE

        val userName = session.userName ?: ""
        tvNavUserName?.text = userName

        // 🟢 Naam ke initials se avatar image generate karein
        dialog.findViewById<View>(R.id.globalNavView)?.let { navView ->
            val imgNavAvatar = findAvatarImageView(navView)
            imgNavAvatar?.setImageBitmap(getAvatarBitmap(userName))
        }

        try {
            val pInfo = activity.packageManager.getPackageInfo(activity.packageName, 0)
            tvAppVersionSidebar?.text = "v${pInfo.versionName}"
        } catch (e: Exception) {
            tvAppVersionSidebar?.text = "v1.0"
        }

        // 🟢 NOTIFICATION COUNT CALCULATION FETCH FROM LOCAL CACHE
        if (session.isLoggedIn()) {
            thread {
                try {
                    val prefs = activity.getSharedPreferences("BinzoUICache", Context.MODE_PRIVATE)
                    val cachedJson = prefs.getString("cached_notifications_data", null)
                    var unreadCount = 0

                    if (!cachedJson.isNullOrEmpty()) {
                        val json = JSONObject(cachedJson)
                        // Paginated response me list "data.data" me hoti hai, warna seedha "data" me
                        val actualNotifsArr: JSONArray? = json.optJSONObject("data")?.optJSONArray("data")
                            ?: json.optJSONArray("data")

                        actualNotifsArr?.let {
                            for (i in 0 until it.length()) {
                                val item = it.optJSONObject(i) ?: continue
                                val isUnread = !item.optBoolean("read", true) ||
                                        item.optInt("read", 1) == 0 ||
                                        item.optString("read", "1") == "0" ||
                                        item.optString("read", "1").equals("false", true)
                                if (isUnread) {
                                    unreadCount++
                                }
                            }
                        }
                    }

                    // Update UI mapping on Main Looper thread
                    activity.runOnUiThread {
                        if (unreadCount > 0) {
                            tvNotifBubble?.text = unreadCount.toString()
                            tvNotifBubble?.visibility = View.VISIBLE
                        } else {
                            tvNotifBubble?.visibility = View.GONE
                        }
                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        // Update Check
        btnCheckUpdateSidebar?.setOnClickListener {
            Toast.makeText(activity, "Checking for updates...", Toast.LENGTH_SHORT).show()
            btnCheckUpdateSidebar.isEnabled = false

            thread {
                try {
                    val url = java.net.URL("https://updates.shop.example/app_update.json")
                    val jsonString = url.readBytes().toString(Charsets.UTF_8)
                    val jsonObj = JSONObject(jsonString)
                    val remoteVersionCode = jsonObj.getInt("versionCode")
                    val downloadUrl = jsonObj.getString("downloadUrl")

                    val pInfo = activity.packageManager.getPackageInfo(activity.packageName, 0)
                    val currentVersionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        pInfo.longVersionCode.toInt()
                    } else {
                        @Suppress("DEPRECATION") pInfo.versionCode
                    }

                    activity.runOnUiThread {
                        btnCheckUpdateSidebar.isEnabled = true
                        if (remoteVersionCode > currentVersionCode) {
                            Toast.makeText(activity, "Update Found! Downloading...", Toast.LENGTH_SHORT).show()
                            downloadAndInstallApk(activity, downloadUrl)
                            dialog.dismiss()
                        } else {
                            Toast.makeText(activity, "No Update Available", Toast.LENGTH_SHORT).show()
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    activity.runOnUiThread {
                        btnCheckUpdateSidebar.isEnabled = true
                        Toast.makeText(activity, "Network error. Try again later.", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }

        dialog.findViewById<View>(R.id.nav_dashboard)?.setOnClickListener {
            navigateSmoothly(activity, dialog, drawerLayout, DashboardActivity::class.java)
        }
        dialog.findViewById<View>(R.id.nav_my_account)?.setOnClickListener {
            navigateSmoothly(activity, dialog, drawerLayout, MyAccountActivity::class.java)
        }
        dialog.findViewById<View>(R.id.nav_my_orders)?.setOnClickListener {
            navigateSmoothly(activity, dialog, drawerLayout, MyOrdersActivity::class.java)
        }
        dialog.findViewById<View>(R.id.nav_transaction_history)?.setOnClickListener {
            navigateSmoothly(activity, dialog, drawerLayout, TransactionHistoryActivity::class.java)
        }
        dialog.findViewById<View>(R.id.nav_wallet_recharge)?.setOnClickListener {
            navigateSmoothly(activity, dialog, drawerLayout, WalletRechargeActivity::class.java)
        }
        dialog.findViewById<View>(R.id.nav_bn_points)?.setOnClickListener {
            navigateSmoothly(activity, dialog, drawerLayout, BnPointsActivity::class.java)
        }
        dialog.findViewById<View>(R.id.nav_bn_reseller)?.setOnClickListener {
            navigateSmoothly(activity, dialog, drawerLayout, BnResellerActivity::class.java)
        }
        dialog.findViewById<View>(R.id.nav_redeem_gift)?.setOnClickListener {
            navigateSmoothly(activity, dialog, drawerLayout, RedeemGiftCardActivity::class.java)
        }
        dialog.findViewById<View>(R.id.nav_notifications)?.setOnClickListener {
            navigateSmoothly(activity, dialog, drawerLayout, NotificationsActivity::class.java)
        }
        dialog.findViewById<View>(R.id.nav_support)?.setOnClickListener {
            navigateSmoothly(activity, dialog, drawerLayout, SupportActivity::class.java)
        }
        dialog.findViewById<View>(R.id.nav_logout)?.setOnClickListener {
            session.logout()
            val googleSignInClient = GoogleSignIn.getClient(activity, GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail().build())
            googleSignInClient.signOut().addOnCompleteListener {
                val intent = Intent(activity, IntroActivity::class.java).apply { flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK }
                activity.startActivity(intent); activity.finish(); dialog.dismiss()
            }
        }

        transparentCloseArea.setOnClickListener {
            drawerLayout.closeDrawer(Gravity.START)
        }

        dialog.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                if (drawerLayout.isDrawerOpen(Gravity.START)) {
                    drawerLayout.closeDrawer(Gravity.START)
                    return@setOnKeyListener true
                }
            }
            false
        }

        drawerLayout.addDrawerListener(object : DrawerLayout.SimpleDrawerListener() {
            override fun onDrawerClosed(drawerView: View) {
                dialog.dismiss()
            }
        })

        dialog.show()
        drawerLayout.post {
            drawerLayout.openDrawer(Gravity.START)
        }
    }

    private fun navigateSmoothly(activity: Activity, dialog: Dialog, drawerLayout: DrawerLayout, targetActivity: Class<*>) {
        if (activity.javaClass == targetActivity) {
            dialog.dismiss(); return
        }
        val intent = Intent(activity, targetActivity).apply {
            addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        }
        activity.startActivity(intent)
        activity.overridePendingTransition(0, 0)
        drawerLayout.postDelayed({
            dialog.dismiss()
        }, 100)
    }

    private fun downloadAndInstallApk(context: Context, apkUrl: String) {
        val fileName = "shop_update_${System.currentTimeMillis()}.apk"
        val request = DownloadManager.Request(Uri.parse(apkUrl))
            .setTitle("Downloading App Update")
            .setDescription("Please wait while the update is downloading...")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)

        val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val downloadId = downloadManager.enqueue(request)

        val onComplete = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent?) {
                val id = intent?.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
                if (id == downloadId) {
                    installDownloadedApk(context, fileName)
                    try { context.applicationContext.unregisterReceiver(this) } catch (e: Exception) {}
                }
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.applicationContext.registerReceiver(onComplete, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), Context.RECEIVER_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag") context.applicationContext.registerReceiver(onComplete, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        }
    }

    private fun installDownloadedApk(context: Context, fileName: String) {
        val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName)
        if (file.exists()) {
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(FileProvider.getUriForFile(context, "${context.packageName}.provider", file), "application/vnd.android.package-archive")
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
            }
            context.startActivity(intent)
        }
    }

    fun showWhatsappMenu(activity: Activity) {
        val dialog = BottomSheetDialog(activity)
        val view = activity.layoutInflater.inflate(R.layout.layout_whatsapp_bottom_sheet, null)
        dialog.window?.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)?.setBackgroundResource(android.R.color.transparent)
        view.findViewById<View>(R.id.btnHelpLine).setOnClickListener { activity.startActivity(Intent(Intent.ACTION_VIEW, "https://wa.me/message/EXAMPLEHELPLINE1".toUri())); dialog.dismiss() }
        view.findViewById<View>(R.id.btnGroup).setOnClickListener { activity.startActivity(Intent(Intent.ACTION_VIEW, "https://whatsapp.com/channel/EXAMPLECHANNEL1".toUri())); dialog.dismiss() }
        view.findViewById<View>(R.id.btnReport).setOnClickListener { val intent = Intent(activity, SupportActivity::class.java).apply { addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION); addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) }; activity.startActivity(intent); dialog.dismiss() }
        dialog.setContentView(view)
        dialog.show()
    }

    private fun getAvatarBitmap(name: String): Bitmap {
        val initials = if (name.isBlank()) "U" else {
            val parts = name.trim().split(Regex("\\s+"))
            if (parts.size == 1) parts[0].take(1).uppercase() else (parts[0].take(1) + parts.last().take(1)).uppercase()
        }
        val size = 160; val bitmap = createBitmap(size, size); val canvas = Canvas(bitmap)
        val circlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = "#33FFFFFF".toColorInt() }
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, circlePaint)
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textSize = 65f; typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD); textAlign = Paint.Align.CENTER }
        canvas.drawText(initials, size / 2f, size / 2f - ((textPaint.descent() + textPaint.ascent()) / 2), textPaint)
        return bitmap
    }

    private fun findAvatarImageView(view: View): ImageView? {
        if (view is ImageView) return view
        if (view is ViewGroup) { for (i in 0 until view.childCount) { val found = findAvatarImageView(view.getChildAt(i)); if (found != null) return found } }
        return null
    }
}
