/*
 * Robolectric tests that drive the app lock through its real screens, checking titles, errors,
 * toasts and the flags AppLock keeps. The drawer's "App lock" row and its settings sheet in
 * MainActivity start LockActivity. The tests never let that start happen by itself: they take the
 * intent MainActivity sent and build LockActivity from it, so each test controls the lock screen's
 * lifecycle. Digits go in by clicking keypad buttons, and the main looper is then idled so the
 * activity's delayed handling of a full PIN runs. Each test begins with fresh shop state, a
 * signed-in account, AppLock unlocked and not showing, and no usable fingerprint.
 */
package com.valrono.app

import android.content.DialogInterface
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.os.Looper
import android.view.View
import android.widget.CompoundButton
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.valrono.app.utils.AppLock
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Job 33: the app lock — PIN setup, lock on return, wrong tries, change, off, forgot, fingerprint. */
@RunWith(RobolectricTestRunner::class)
class AppLockTest {
    /**
     * A getter, so each read returns the application of the test that is running now.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Sign-in follows Shop.fresh so the account exists. Fingerprint starts off, so no biometric
     * offer interrupts the PIN flows unless a test turns it on.
     */
    @Before fun setUp() { Shop.fresh(); Shop.signIn("rina@example.com"); resetLock(); fingerprint(false) }
    /**
     * Also runs after each test, because AppLock's locked and showing flags live outside any
     * activity and would otherwise carry into the next test.
     */
    @After fun resetLock() { AppLock.unlock(); AppLock.setShowing(false) }

    /**
     * Sets what the shadowed BiometricManager answers to canAuthenticate, with strong biometrics
     * as the authenticator type; with false the app sees no usable fingerprint.
     */
    private fun fingerprint(on: Boolean) =
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).apply {
            setCanAuthenticate(on); setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG)
        }

    /**
     * Advances the main looper's clock by ms, running every message posted to fall due within that
     * time.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Fails at once if the intent targets anything but LockActivity, then takes the activity
     * through create, start and resume.
     */
    private fun lockScreen(intent: Intent): ActivityController<LockActivity> {
        assertEquals(LockActivity::class.java.name, intent.component?.className)
        return Robolectric.buildActivity(LockActivity::class.java, intent).setup()
    }

    /**
     * Keypad children 0 to 8 are digits 1 to 9 and child 10 is 0. For example "1234" clicks
     * children 0, 1, 2, 3 and "0000" clicks child 10 four times. The 150 ms idle lets the screen
     * act on the completed PIN.
     */
    private fun type(lock: LockActivity, pin: String) {
        val pad = lock.findViewById<GridLayout>(R.id.lockPad)
        pin.forEach { d -> pad.getChildAt(if (d == '0') 10 else d - '1').performClick() }
        idle(150)
    }

    private fun text(lock: LockActivity, id: Int) = lock.findViewById<TextView>(id).text.toString()

    /**
     * Finds the drawer row titled "App lock" and clicks it; first() throws if no such row exists.
     */
    private fun appLockRow(main: MainActivity) {
        val menu = main.findViewById<LinearLayout>(R.id.drawerMenu)
        (0 until menu.childCount).map { menu.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.menuTitle).text == "App lock" }.performClick()
    }

    /** The app goes to the background and comes back. */
    private fun leaveAndReturn(main: ActivityController<MainActivity>) { main.pause().stop(); main.restart().resume() }

    @Test
    fun setAPinThenTheLockComesUpOnReturnOnceAndUnlocks() {
        val mainCtl = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = mainCtl.get()
        appLockRow(main)
        // With no PIN set, the row opens the lock screen in its create-PIN flow.
        val setupCtl = lockScreen(shadowOf(main).nextStartedActivity)
        val setup = setupCtl.get()
        assertEquals("Create a 4-digit PIN", text(setup, R.id.lockTitle))
        // "Forgot PIN" is hidden while a PIN is being created.
        assertEquals(View.GONE, setup.findViewById<View>(R.id.lockForgot).visibility)
        type(setup, "1234")
        assertEquals("Enter it again", text(setup, R.id.lockTitle))
        type(setup, "5678")                                      // a mismatch starts over
        assertEquals("Create a 4-digit PIN", text(setup, R.id.lockTitle))
        assertEquals("The PINs did not match. Try again.", text(setup, R.id.lockError))
        assertFalse(AppLock.enabled(app))
        // The second pair matches, so the PIN is saved, the toast shows and the screen finishes.
        type(setup, "1234"); type(setup, "1234")
        assertEquals("App lock is on", ShadowToast.getTextOfLatestToast())
        assertTrue(setup.isFinishing && AppLock.enabled(app))
        // Destroys the setup screen so that only MainActivity is left when the app leaves and
        // returns.
        setupCtl.pause().stop().destroy()

        // With the lock enabled, coming back to MainActivity starts the lock screen and marks
        // AppLock as locked.
        leaveAndReturn(mainCtl)
        val lockIntent = shadowOf(main).nextStartedActivity
        assertTrue(AppLock.locked)
        // While the lock is up, a second return starts nothing, so the lock screen never stacks.
        leaveAndReturn(mainCtl)
        assertNull("the lock is already up", shadowOf(main).nextStartedActivity)

        val lockCtl = lockScreen(lockIntent)
        val lock = lockCtl.get()
        assertEquals("Enter your PIN", text(lock, R.id.lockTitle))
        // In unlock mode the close button is INVISIBLE, not GONE, so the screen cannot be
        // dismissed without the PIN.
        assertEquals(View.INVISIBLE, lock.findViewById<View>(R.id.lockClose).visibility)
        type(lock, "1234")
        assertTrue(lock.isFinishing)
        assertFalse(AppLock.locked)
        lockCtl.pause().stop().destroy()

        // Unlocking resets the cycle: the next return launches the lock screen again, in
        // MODE_UNLOCK.
        leaveAndReturn(mainCtl)
        assertEquals(LockActivity.MODE_UNLOCK, shadowOf(main).nextStartedActivity.getStringExtra(LockActivity.EXTRA_MODE))
    }

    @Test
    fun wrongPinsCountDownThenBlockTyping() {
        AppLock.setPin(app, "1234")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val lock = lockScreen(shadowOf(main).nextStartedActivity).get()
        // Five wrong tries are allowed. The first leaves 4, the fourth leaves 1, and the fifth
        // gives a bare "Wrong PIN." and starts the wait.
        type(lock, "0000")
        assertEquals("Wrong PIN. 4 tries left before a short wait.", text(lock, R.id.lockError))
        repeat(3) { type(lock, "9999") }
        assertEquals("Wrong PIN. 1 tries left before a short wait.", text(lock, R.id.lockError))
        type(lock, "9999")
        assertEquals("Wrong PIN.", text(lock, R.id.lockError))
        type(lock, "1234")                                       // even the right PIN waits (30 s of real time)
        assertEquals("Too many wrong tries. Wait 30 seconds.", text(lock, R.id.lockError))
        assertFalse(lock.isFinishing)
        assertTrue(AppLock.locked)
    }

    @Test
    fun changeThePinAndTurnItOffFromTheSheet() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The PIN is set after MainActivity is already resumed, so no lock screen was started on
        // launch.
        AppLock.setPin(app, "1234")
        appLockRow(main)
        var sheet = ShadowDialog.getLatestDialog()
        assertTrue(sheet.findViewById<CompoundButton>(R.id.lockSwitch).isChecked)
        // The fingerprint row stays hidden because setUp made biometrics unavailable.
        assertEquals(View.GONE, sheet.findViewById<View>(R.id.lockBioRow).visibility)
        sheet.findViewById<View>(R.id.lockChange).performClick()
        // Tapping change closes the sheet before the lock screen opens.
        assertFalse(sheet.isShowing)
        val change = lockScreen(shadowOf(main).nextStartedActivity).get()
        // Changing asks for the current PIN first, then falls into the same create-and-repeat flow
        // as setup.
        assertEquals("Enter current PIN", text(change, R.id.lockTitle))
        assertEquals("To set a new PIN", text(change, R.id.lockSub))
        type(change, "1234")
        assertEquals("Create a 4-digit PIN", text(change, R.id.lockTitle))
        type(change, "4321"); type(change, "4321")
        assertEquals("PIN changed", ShadowToast.getTextOfLatestToast())

        appLockRow(main)
        sheet = ShadowDialog.getLatestDialog()
        // Unchecking the switch does not turn the lock off directly; it opens the lock screen and
        // asks for the PIN.
        sheet.findViewById<CompoundButton>(R.id.lockSwitch).isChecked = false
        val off = lockScreen(shadowOf(main).nextStartedActivity).get()
        assertEquals("To turn off app lock", text(off, R.id.lockSub))
        type(off, "1234")                                        // the old PIN no longer works
        assertTrue(AppLock.enabled(app))
        type(off, "4321")
        assertEquals("App lock is off", ShadowToast.getTextOfLatestToast())
        assertFalse(AppLock.enabled(app))
    }

    @Test
    fun forgotPinLogsOut() {
        AppLock.setPin(app, "1234")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val lock = lockScreen(shadowOf(main).nextStartedActivity).get()
        lock.findViewById<View>(R.id.lockForgot).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Lets the posted logout and navigation run.
        idle(10)
        assertFalse(AppLock.enabled(app))
        assertFalse(SessionManager(app).isLoggedIn())
        // The lock screen itself starts IntroActivity and finishes, clearing both the PIN and the
        // session.
        val intro = shadowOf(lock).nextStartedActivity
        assertEquals(IntroActivity::class.java.name, intro.component?.className)
        assertTrue(lock.isFinishing)
    }

    @Test
    fun fingerprintIsOfferedAfterTheFirstPinWhereAvailable() {
        // Biometrics available, so setup offers fingerprint once the PIN is confirmed.
        fingerprint(true)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        appLockRow(main)
        val setup = lockScreen(shadowOf(main).nextStartedActivity).get()
        type(setup, "2468"); type(setup, "2468")
        // The offer dialog comes before the "App lock is on" toast; accepting it turns fingerprint
        // on.
        val offer = ShadowDialog.getLatestDialog() as AlertDialog
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle(10)
        assertTrue(AppLock.bioOn(app))
        assertEquals("App lock is on", ShadowToast.getTextOfLatestToast())

        appLockRow(main)
        val sheet = ShadowDialog.getLatestDialog()
        // Once biometrics exist, the sheet shows the fingerprint row, and its switch shows the
        // saved choice.
        assertEquals(View.VISIBLE, sheet.findViewById<View>(R.id.lockBioRow).visibility)
        assertTrue(sheet.findViewById<CompoundButton>(R.id.lockBioSwitch).isChecked)
    }
}
