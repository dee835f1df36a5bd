/*
 * Checks where LauncherActivity sends the user at start. A complete signed-in profile goes home.
 * The appUpdates/android document can raise an update dialog. Other users go to onboarding or
 * login, an incomplete or missing profile goes to registration, and a path extra opens a
 * notification detail. Each test resets the store, optionally signs in, launches through launch
 * and reads started intents with started. Update codes are compared with the app's own version
 * code, which the first test reads as 1 from the device document; the SP_APP_INFO and
 * SP_FIRST_TIME preferences are read and written directly.
 */
package com.soldenia.tesdopi

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.viewpager2.widget.ViewPager2
import com.soldenia.tesdopi.view.auth.LoginActivity
import com.soldenia.tesdopi.view.launcher.LauncherActivity
import com.soldenia.tesdopi.view.main.HomeFragment
import com.soldenia.tesdopi.view.main.MainActivity
import com.soldenia.tesdopi.view.notification.NotificationActivity
import com.soldenia.tesdopi.view.notification.NotificationDetailActivity
import com.soldenia.tesdopi.view.onboarding.OnboardingActivity
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LauncherJobTest {

    private fun launch(intent: Intent = Intent(RuntimeEnvironment.getApplication(), LauncherActivity::class.java)): LauncherActivity {
        val activity = Robolectric.buildActivity(LauncherActivity::class.java, intent).setup().get()
        // Calls TestSupport.idle(3000) before the test looks at dialogs or started intents.
        TestSupport.idle(3000)
        return activity
    }

    /**
     * Fails with a plain message instead of returning null; each call removes the intent it
     * returns, so two calls read two starts.
     */
    private fun started(activity: Activity): Intent = shadowOf(activity).nextStartedActivity
        ?: throw AssertionError("nothing started")

    /**
     * minCode and latestCode are compared with the app's version code, which is 1 in the tests
     * below.
     */
    private fun update(minCode: Int, latestCode: Int) =
        TestSupport.resetStore(mapOf("appUpdates/android" to mapOf("minCode" to minCode, "latestCode" to latestCode)))

    private fun prefs(name: String) = RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE)

    @Test
    fun signedInUserLandsOnHome() {
        TestSupport.resetStore()
        val uid = TestSupport.signIn()
        val launcher = launch()
        val main = TestSupport.follow(launcher, MainActivity::class.java)
        // The launcher finishes after handing over to MainActivity, whose navigation host shows
        // HomeFragment.
        assertTrue(launcher.isFinishing)
        assertTrue(main.supportFragmentManager.primaryNavigationFragment!!.childFragmentManager.primaryNavigationFragment is HomeFragment)
        // the launch records the app version on the device's document
        val devices = FirebaseFirestore.getInstance().collection("users/$uid/userDevices").get().result
        // appVersionCode 1 on the device document is the version code that the update tests
        // compare against.
        assertEquals(1L, devices.documents[0].getLong("appVersionCode"))
    }

    @Test
    fun forcedUpdateOffersOnlyUpdateAndLeaves() {
        // minCode 2 is above the version code 1, so the update is forced: the dialog shows and
        // nothing starts until a choice is made.
        update(minCode = 2, latestCode = 2)
        val launcher = launch()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertNull(shadowOf(launcher).peekNextStartedActivity())
        // A forced update hides both the negative and the neutral button, leaving only the
        // positive one.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEUTRAL).visibility)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestSupport.idle()
        // The positive button starts an intent for the com.android.vending package and finishes
        // the launcher.
        assertEquals("com.android.vending", started(launcher).`package`)
        assertTrue(launcher.isFinishing)
    }

    @Test
    fun optionalUpdateIsSkippedOnceAndLaterOnlyContinues() {
        // minCode 1 equals the version code and latestCode 2 is above it, so the update is
        // optional.
        update(minCode = 1, latestCode = 2)
        var launcher = launch()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        TestSupport.idle()
        // The neutral button stores latestCode 2 as the skipped version in SP_APP_INFO, and the
        // launch continues, here to onboarding.
        assertEquals(2, prefs("SP_APP_INFO").getInt("APP_INFO_LATEST_SKIPPED_VERSION", 0))
        assertEquals(OnboardingActivity::class.java.name, started(launcher).component!!.className)

        // the skipped version is not offered again
        ShadowDialog.reset()
        launcher = launch()
        // With latestCode still 2 and 2 stored as skipped, no dialog appears and the launch goes
        // to login.
        assertNull(ShadowDialog.getLatestDialog())
        assertEquals(LoginActivity::class.java.name, started(launcher).component!!.className)

        // a newer one is, and Later continues without remembering it
        update(minCode = 1, latestCode = 3)
        // latestCode 3 is above the stored skip of 2.
        launcher = launch()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        TestSupport.idle()
        // SP_APP_INFO still holds 2, not 3, after the negative button.
        assertEquals(2, prefs("SP_APP_INFO").getInt("APP_INFO_LATEST_SKIPPED_VERSION", 0))
        assertEquals(LoginActivity::class.java.name, started(launcher).component!!.className)
    }

    @Test
    fun onboardingPagesThroughToLogin() {
        TestSupport.resetStore()
        val onboarding = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
        val pager = onboarding.findViewById<ViewPager2>(R.id.viewPager2)
        // Two Next taps reach page 2 without starting anything; the third tap starts
        // LoginActivity.
        repeat(2) { onboarding.findViewById<View>(R.id.btnNext).performClick() }
        assertEquals(2, pager.currentItem)
        assertNull(shadowOf(onboarding).peekNextStartedActivity())
        onboarding.findViewById<View>(R.id.btnNext).performClick()
        val login = started(onboarding)
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        // The default of true means this passes only if isRegister is explicitly false.
        assertFalse(login.getBooleanExtra("isRegister", true))
    }

    @Test
    fun incompleteOrMissingProfileResumesRegistration() {
        TestSupport.resetStore()
        // A grade of -1 counts as an incomplete profile, so login opens in register mode.
        TestSupport.signIn(extra = mapOf("grade" to -1))
        var login = started(launch())
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        assertTrue(login.getBooleanExtra("isRegister", false))

        TestSupport.resetStore()
        // Signed in with a Facebook credential but no user written by TestSupport in the reset
        // store, so this also opens register mode.
        FirebaseAuth.getInstance().signInWithCredential(FacebookAuthProvider.getCredential("newcomer"))
        login = started(launch())
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        assertTrue(login.getBooleanExtra("isRegister", false))
    }

    @Test
    fun notificationPathOpensTheNotificationOverItsList() {
        TestSupport.resetStore()
        TestSupport.signIn()
        // The path extra names a notification document, and the launcher starts two activities
        // from it.
        val launcher = launch(Intent(RuntimeEnvironment.getApplication(), LauncherActivity::class.java)
            .putExtra("path", "notificationReleases/N1"))
        // started together: the detail on top of the list
        val detail = started(launcher)
        assertEquals(NotificationDetailActivity::class.java.name, detail.component!!.className)
        // The detail receives the path unchanged under NOTIFICATION_PATH.
        assertEquals("notificationReleases/N1", detail.getStringExtra("NOTIFICATION_PATH"))
        assertEquals(NotificationActivity::class.java.name, started(launcher).component!!.className)
    }

    @Test
    fun unreadableUserIsSignedOutAndStartsAgain() {
        TestSupport.resetStore()
        // A grade stored as a string rather than a number makes the profile unreadable.
        TestSupport.signIn(extra = mapOf("grade" to "seventh"))
        // commit() writes synchronously, so the flag is set before the launch reads it; with it
        // set, the expected next screen is login.
        prefs("SP_FIRST_TIME").edit().putBoolean("FIRST_TIME_ONBOARDING", true).commit()
        val launcher = launch()
        // The launcher signs the user out and sends them to login.
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertEquals(LoginActivity::class.java.name, started(launcher).component!!.className)
    }
}
