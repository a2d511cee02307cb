/*
 * Account tab shown inside MainActivity. onViewCreated fills the header from SessionManager, wires
 * the rows to activities or host actions, binds the theme switch and builds the menu through
 * AppMenu. Balance, points and level come from the host's dashboard when it is already loaded and
 * otherwise from the BinzoUICache preferences. onDash, the MainPage callback, overwrites these
 * three fields whenever fresh data arrives. onResume refills the menu each time the page is shown
 * again.
 */
package com.valrono.app.ui

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.valrono.app.BnPointsActivity
import com.valrono.app.MainActivity
import com.valrono.app.MyAccountActivity
import com.valrono.app.NotificationsActivity
import com.valrono.app.R
import com.valrono.app.SessionManager
import com.valrono.app.TransactionHistoryActivity
import com.valrono.app.api.DashboardResponse
import com.valrono.app.utils.Ui

/** Account tab — profile, quick actions and app menu. */
class AccountFragment : Fragment(R.layout.fragment_account), MainPage {

    /**
     * Null when the fragment is detached or hosted elsewhere, so the add-money and level actions
     * then do nothing.
     */
    private val main get() = activity as? MainActivity

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        Ui.padTop(view.findViewById(R.id.accHeader))
        Ui.padBottom(view.findViewById(R.id.accScroll))
        val session = SessionManager(requireContext())
        view.findViewById<TextView>(R.id.accAvatar).text = Ui.initials(session.userName)
        view.findViewById<TextView>(R.id.accName).text = session.userName
        view.findViewById<TextView>(R.id.accEmail).apply {
            text = session.userEmail
            // A null or blank email hides the row rather than leaving an empty line.
            visibility = if (session.userEmail.isNullOrBlank()) View.GONE else View.VISIBLE
        }

        view.findViewById<View>(R.id.accProfile).setOnClickListener { go(MyAccountActivity::class.java) }
        view.findViewById<View>(R.id.accBell).setOnClickListener { go(NotificationsActivity::class.java) }
        view.findViewById<View>(R.id.accWallet).setOnClickListener {
            startActivity(android.content.Intent(requireContext(), TransactionHistoryActivity::class.java))
        }
        view.findViewById<View>(R.id.accAddMoney).setOnClickListener { main?.openAddMoney() }
        view.findViewById<View>(R.id.accPoints).setOnClickListener { go(BnPointsActivity::class.java) }
        view.findViewById<View>(R.id.accLevel).setOnClickListener { main?.showLevels() }
        // Appearance: binds the app theme switch.
        com.valrono.app.utils.AppMenu.bindThemeSwitch(requireActivity(), view.findViewById(R.id.accTheme))

        com.valrono.app.utils.AppMenu.fill(requireActivity(), view.findViewById(R.id.accMenu))

        // onDash returns Unit, so the cache branch runs only when the host has no dashboard yet.
        main?.dash?.let { onDash(it) } ?: run {
            val cache = requireContext().getSharedPreferences("BinzoUICache", Context.MODE_PRIVATE)
            // Missing keys fall back to "৳ 0.00" and 0 points, and a missing cached level falls
            // back to the session level.
            view.findViewById<TextView>(R.id.accBalance).text = cache.getString("cached_balance", "৳ 0.00")
            view.findViewById<TextView>(R.id.accPointsText).text = cache.getInt("cached_points", 0).toString()
            view.findViewById<TextView>(R.id.accLevel).text = "★ ${cache.getString("cached_level", null) ?: session.userLevel}"
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onDash(d: DashboardResponse) {
        // The host may deliver data before the view exists or after it is destroyed; the update is
        // then dropped.
        val v = view ?: return
        // For example, currency null and wallet "120.50" show "৳ 120.50"; a null wallet shows
        // "0.00".
        v.findViewById<TextView>(R.id.accBalance).text = "${d.currency ?: "৳"} ${d.wallet ?: "0.00"}"
        v.findViewById<TextView>(R.id.accPointsText).text = (d.bnPoints ?: 0).toString()
        v.findViewById<TextView>(R.id.accLevel).text = "★ ${d.userLevel ?: "Level 0"}"
    }

    /** Rebuild the menu when the page is shown again. */
    override fun onResume() {
        super.onResume()
        view?.findViewById<LinearLayout>(R.id.accMenu)?.let {
            com.valrono.app.utils.AppMenu.fill(requireActivity(), it)
        }
    }

    /**
     * Starts the given activity with a plain intent and no extras.
     */
    private fun go(c: Class<*>) { startActivity(android.content.Intent(requireContext(), c)) }
}
