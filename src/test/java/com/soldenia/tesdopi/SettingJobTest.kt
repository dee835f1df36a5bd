/*
 * Robolectric tests of the settings screen, the profile editor and logging out, each run against a
 * freshly reset store and a user signed in through TestSupport. Screens are reached the way a user
 * reaches them, by clicking and then following the intent the last activity started, so the extras
 * each screen receives are the real ones. After each click the main looper is drained, so that
 * asynchronous store reads and writes land before anything is asserted. Results are checked both
 * on the views and in the stored user document.
 */
package com.soldenia.tesdopi

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.soldenia.tesdopi.component.popup.LeaveEditProfileUserPopup
import com.soldenia.tesdopi.view.auth.LoginActivity
import com.soldenia.tesdopi.view.launcher.LauncherActivity
import com.soldenia.tesdopi.view.main.MainActivity
import com.soldenia.tesdopi.view.setting.ChangeProfileActivity
import com.soldenia.tesdopi.view.setting.UserSettingMainActivity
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
import java.util.Date

/** Profile and settings, editing the profile, logging out. */
@RunWith(RobolectricTestRunner::class)
class SettingJobTest {

    /**
     * Builds the activity from an explicit intent and drives it through setup() to the resumed
     * state. It then drains the main looper so that data loaded after creation is already shown.
     */
    private fun <T : AppCompatActivity> start(type: Class<T>): T {
        val activity = Robolectric.buildActivity(type, Intent(RuntimeEnvironment.getApplication(), type)).setup().get()
        TestSupport.idle()
        return activity
    }

    /** Opens the settings the way a user does: the home toolbar's profile button. */
    private fun settings(): UserSettingMainActivity {
        val main = start(MainActivity::class.java)
        main.findViewById<View>(R.id.btnProfile).performClick()
        return TestSupport.follow(main, UserSettingMainActivity::class.java)
    }

    private fun text(activity: AppCompatActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun visible(activity: AppCompatActivity, id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    /**
     * Reads the task's result at once, so the store task must already be complete; the !! fails
     * the test when the user document does not exist.
     */
    private fun user(uid: String): Map<String, Any?> =
        FirebaseFirestore.getInstance().document("users/$uid").get().result.data!!

    @Test
    fun settingsShowTheProfileOfAPhoneUser() {
        TestSupport.resetStore()
        TestSupport.signIn(extra = mapOf("phoneNumber" to "+85512345678", "schoolName" to "Riverside School"))

        val activity = settings()

        assertEquals("SOK DARA", text(activity, R.id.tvName))
        // The regex accepts any grade token and checks only the layout of the line and the school
        // name.
        assertTrue(text(activity, R.id.tvUserDesc).matches(Regex("Grade \\S+ \\| Riverside School")))
        // The stored number is "+85512345678"; the screen is expected to show "012345678".
        assertEquals("012345678", text(activity, R.id.tvNumber))
        assertTrue(visible(activity, R.id.imgPhone))
        assertFalse(visible(activity, R.id.imgFacebook))
        assertTrue(visible(activity, R.id.layoutBecomePremium))
        assertFalse(visible(activity, R.id.layoutIsPremium))
        val version = activity.packageManager.getPackageInfo(activity.packageName, 0).versionName
        // The version name is read from the package manager, so the expected footer follows the
        // build rather than a fixed value.
        assertEquals(activity.getString(R.string.HOM_SETTING_MAIN_text_teen) + version, text(activity, R.id.tvPowerBy))
    }

    @Test
    fun facebookIdAndTheTrialOrPremiumCardFollowTheUser() {
        TestSupport.resetStore()
        TestSupport.signIn(extra = mapOf("facebookId" to "100000000000001", "isTrial" to true))
        var activity = settings()
        assertEquals("100000000000001", text(activity, R.id.tvNumber))
        assertTrue(visible(activity, R.id.imgFacebook))
        assertFalse(visible(activity, R.id.imgPhone))
        assertTrue(visible(activity, R.id.layoutIsPremium))
        assertFalse(visible(activity, R.id.layoutBecomePremium))
        assertTrue(text(activity, R.id.tvSectionTitle).endsWith(activity.getString(R.string.HOM_layout_premium_trial_end)))
        assertEquals(activity.getString(R.string.HOM_layout_premium_button_trial), text(activity, R.id.btnMoreDetail))

        // resetStore also signs out, so the trial user's document and state do not carry over to
        // the premium user below.
        TestSupport.resetStore()
        val uid = TestSupport.signIn(premium = true)
        // The plan's end date is 86400000 ms, one day, after now.
        FirebaseFirestore.getInstance().document("users/$uid/userPlans/UP1").set(hashMapOf(
            "id" to "UP1", "userId" to uid, "planId" to "P1", "duration" to 3, "status" to 1,
            "endDate" to Timestamp(Date(System.currentTimeMillis() + 86400000L))
        ))
        activity = settings()
        assertFalse(visible(activity, R.id.layoutContactInfo))
        assertTrue(visible(activity, R.id.layoutIsPremium))
        assertEquals(activity.getString(R.string.HOM_layout_premium_button_premium), text(activity, R.id.btnMoreDetail))
        assertEquals(activity.getString(R.string.HOM_layout_premium_premium) + " ៣ ខែ", text(activity, R.id.tvSectionTitle))
    }

    @Test
    fun editedProfileIsSavedOnlyAfterAChange() {
        TestSupport.resetStore()
        val uid = TestSupport.signIn()
        val settings = settings()
        settings.findViewById<View>(R.id.btnChangeInfo).performClick()
        val activity = TestSupport.follow(settings, ChangeProfileActivity::class.java)
        assertEquals("Dara", text(activity, R.id.editFirstName))
        // The save button is hidden while nothing differs from the loaded profile.
        assertFalse(visible(activity, R.id.btnSave))

        activity.findViewById<EditText>(R.id.editFirstName).setText("Dina")
        assertTrue(visible(activity, R.id.btnSave))
        // Typing the original name back hides the button again, so its visibility follows whether
        // the fields differ from the stored values, not whether anything was typed.
        activity.findViewById<EditText>(R.id.editFirstName).setText("Dara")
        assertFalse(visible(activity, R.id.btnSave))

        activity.findViewById<EditText>(R.id.editFirstName).setText("Dina")
        activity.findViewById<EditText>(R.id.editSchool).setText("Riverside School")
        val avatars = activity.findViewById<RecyclerView>(R.id.recyclerViewAvatar)
        // Without a layout pass the RecyclerView creates no view holders, and
        // findViewHolderForAdapterPosition would return null.
        avatars.layout(0, 0, 5000, 1000)
        avatars.findViewHolderForAdapterPosition(2)!!.itemView.findViewById<View>(R.id.layoutItemAvatar).performClick()
        activity.findViewById<View>(R.id.editGrade).performClick()
        TestSupport.idle()
        TestSupport.clickRow(ShadowDialog.getLatestDialog().findViewById(R.id.recyclerViewGrade), 1)
        activity.findViewById<View>(R.id.btnSave).performClick()
        TestSupport.idle()

        assertTrue(activity.isFinishing)
        val user = user(uid)
        assertEquals("Dina", user["firstName"])
        assertEquals("Riverside School", user["schoolName"])
        assertEquals("avatar_type_three", user["avatar"])
        assertEquals(8L, user["grade"])
        assertEquals("L8", user["levelId"])
        // The last name was never edited, so it must keep the value signIn stored, which shows
        // that the save does not blank untouched fields.
        assertEquals("Sok", user["lastName"])
        // The settings activity opened first is expected to show the new name after the editor
        // finishes, without being restarted.
        assertEquals("SOK DINA", text(settings, R.id.tvName))
    }

    @Test
    fun leavingWithUnsavedChangesAsksWhetherToSave() {
        TestSupport.resetStore()
        val uid = TestSupport.signIn()
        // Both passes use the same user without a reset. The first pass exits without saving, so
        // the second pass still starts from "Sok".
        for (saves in listOf(false, true)) {
            // The editor is started directly rather than through settings; it still loads the
            // signed-in user's profile.
            val activity = start(ChangeProfileActivity::class.java)
            activity.findViewById<EditText>(R.id.editLastName).setText("Chan")
            activity.onBackPressed()
            val popup = ShadowDialog.getLatestDialog() as LeaveEditProfileUserPopup
            assertTrue(popup.isShowing)
            assertTrue(popup.findViewById<TextView>(R.id.tvTitle).text.endsWith("?"))
            popup.findViewById<View>(if (saves) R.id.btnOk else R.id.btnExit).performClick()
            TestSupport.idle()
            assertTrue(activity.isFinishing)
            assertEquals(if (saves) "Chan" else "Sok", user(uid)["lastName"])
        }
    }

    @Test
    fun logOutSignsOutAndReturnsToTheLogin() {
        TestSupport.resetStore()
        TestSupport.signIn()
        // The onboarding flag is committed before anything is launched. With it set, the launcher
        // reached after logout is expected to open the login screen.
        RuntimeEnvironment.getApplication().getSharedPreferences("SP_FIRST_TIME", Context.MODE_PRIVATE).edit()
            .putBoolean("FIRST_TIME_ONBOARDING", true).commit()
        val activity = settings()

        activity.findViewById<View>(R.id.btnExit).performClick()
        TestSupport.idle()

        assertNull(FirebaseAuth.getInstance().currentUser)
        assertTrue(activity.isFinishing)
        val launcher = TestSupport.follow(activity, LauncherActivity::class.java)
        // Idles three seconds of looper time so that the launcher's delayed start gets to run.
        TestSupport.idle(3000)
        val next = shadowOf(launcher).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        // The default passed is true, so this only passes when the extra is present and set to
        // false.
        assertFalse(next.getBooleanExtra("isRegister", true))
    }
}
