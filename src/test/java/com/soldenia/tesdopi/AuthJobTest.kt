/*
 * Drives LoginActivity under Robolectric through phone and Facebook sign-in, registration, the
 * terms link and the disabled-account popup. Each test first seeds the store with
 * TestSupport.resetStore, sometimes with a user profile. It then taps and types by view id through
 * small helpers that call TestSupport.idle after every action. Outcomes are read back from the
 * auth nav host's current destination, the users and userLoginLogs documents in Firestore, and the
 * intents the activity starts.
 */
package com.soldenia.tesdopi

import android.content.Intent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.fragment.NavHostFragment
import androidx.viewpager.widget.ViewPager
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.firestore.FirebaseFirestore
import com.soldenia.tesdopi.component.popup.DisableUserPopup
import com.soldenia.tesdopi.view.auth.LoginActivity
import com.soldenia.tesdopi.view.launcher.LauncherActivity
import com.soldenia.tesdopi.view.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Sign-in by phone and Facebook, registration, terms and the disabled-account block. */
@RunWith(RobolectricTestRunner::class)
class AuthJobTest {
    /**
     * The uid a phone sign-in with 012345678 is expected to produce. The first test checks
     * FirebaseAuth reports it once the code is entered.
     */
    private val phoneUid = "phone-85512345678"
    /**
     * The uid expected after the Facebook button. Its trailing digits are the facebookId that the
     * login log and the new profile must record.
     */
    private val facebookUid = "fb-standin-token-100000000000001"

    /**
     * setup() takes LoginActivity through create, start and resume, with isRegister choosing the
     * starting screen. The idle lets posted work finish before the activity is returned.
     */
    private fun login(isRegister: Boolean = false): LoginActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), LoginActivity::class.java)
            .putExtra("isRegister", isRegister)
        val activity = Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
        TestSupport.idle()
        return activity
    }

    /**
     * Gives null when the controller has no destination. The cast throws if no NavHostFragment
     * sits at auth_nav_host_fragment.
     */
    private fun destination(activity: AppCompatActivity): Int? =
        (activity.supportFragmentManager.findFragmentById(R.id.auth_nav_host_fragment) as NavHostFragment)
            .navController.currentDestination?.id

    private fun click(activity: AppCompatActivity, id: Int) {
        activity.findViewById<View>(id).performClick()
        TestSupport.idle()
    }

    private fun type(activity: AppCompatActivity, id: Int, text: String) {
        activity.findViewById<EditText>(id).setText(text)
        TestSupport.idle()
    }

    /**
     * Reads the task's result without waiting for it, so the read must already be complete. The
     * map is null when the document does not exist.
     */
    private fun doc(path: String): Map<String, Any?>? =
        FirebaseFirestore.getInstance().document(path).get().result.data

    /** From the login home screen to the code screen for [number]. */
    private fun toCodeScreen(number: String = "012345678"): LoginActivity {
        val activity = login()
        click(activity, R.id.btnLoginPhone)
        type(activity, R.id.editPhoneNumber, number)
        click(activity, R.id.btnLogin)
        return activity
    }

    /**
     * single() requires exactly one login log. Each caller therefore starts from a reset store and
     * makes one sign-in attempt before reading it.
     */
    private fun loginLog(): Map<String, Any?> =
        FirebaseFirestore.getInstance().collection("userLoginLogs").get().result.documents.single().data!!

    @Test
    fun newPhoneUserSignsInWithTheSentCodeAndIsAskedToRegister() {
        TestSupport.resetStore()
        // The spaces around the number check trimming. The code screen shows 012345678, and the
        // stored number becomes +85512345678.
        val activity = toCodeScreen(" 012345678 ")
        assertEquals(R.id.confirmCodeFragment, destination(activity))
        assertEquals("012345678", activity.findViewById<TextView>(R.id.tvPhone).text.toString())

        // Typing all six digits submits the code on its own, without a button click.
        type(activity, R.id.editTextCode, PhoneAuthProvider.getLastSentCode())

        assertEquals(R.id.welcomeToRegisterFragment, destination(activity))
        assertEquals(phoneUid, FirebaseAuth.getInstance().uid)
        val user = doc("users/$phoneUid")!!
        assertEquals("+85512345678", user["phoneNumber"])
        // Firestore hands back whole numbers as Long, so stored integers are compared against 1L
        // rather than 1.
        assertEquals(1L, user["status"])
        val log = loginLog()
        assertEquals("PHONE", log["type"])
        assertEquals("+85512345678", log["phoneNumber"])
        assertEquals(true, log["hasSentSMS"])
        assertEquals(PhoneAuthProvider.getLastSentCode(), log["SMSCode"])
    }

    @Test
    fun existingPhoneUserGoesToMainAndItsDeviceIsRecorded() {
        // Seeding users/phoneUid makes this an existing account, so the right code leads to
        // MainActivity instead of registration.
        TestSupport.resetStore(mapOf("users/$phoneUid" to profile(phoneUid) + ("phoneNumber" to "+85512345678")))
        FirebaseAuth.getInstance().resetForTests(phoneUid)
        val activity = toCodeScreen()

        type(activity, R.id.editTextCode, PhoneAuthProvider.getLastSentCode())

        TestSupport.follow(activity, MainActivity::class.java)
        assertTrue(activity.isFinishing)
        // The sign-in writes one device document under the user's userDevices, carrying the uid as
        // userId.
        val devices = FirebaseFirestore.getInstance().collection("users/$phoneUid/userDevices").get().result
        assertEquals(phoneUid, devices.documents.single().get("userId"))
    }

    @Test
    fun phoneNumberMustHaveEightOrNineDigitsAfterItsLeadingZeros() {
        TestSupport.resetStore()
        val activity = login()
        click(activity, R.id.btnLoginPhone)
        // 01234567 leaves 7 digits after the zero and 01234567890 leaves 10. Together with 000,
        // the empty field and the spaced number, each is refused. 12345678 has 8 digits and no
        // zero, so it passes. Passing the number as the assertion message names the case that
        // failed.
        for (number in listOf("", "000", "012 345 678", "01234567", "01234567890")) {
            type(activity, R.id.editPhoneNumber, number)
            click(activity, R.id.btnLogin)
            assertEquals(number, "Enter a valid mobile", activity.findViewById<EditText>(R.id.editPhoneNumber).error)
            assertEquals(R.id.phoneLoginFragment, destination(activity))
        }
        type(activity, R.id.editPhoneNumber, "12345678")
        click(activity, R.id.btnLogin)
        assertEquals(R.id.confirmCodeFragment, destination(activity))
    }

    @Test
    fun shortOrWrongCodeIsRefusedAndTheWrongOneIsLogged() {
        TestSupport.resetStore()
        val activity = toCodeScreen()
        val code = activity.findViewById<EditText>(R.id.editTextCode)

        type(activity, R.id.editTextCode, "12345")
        // Five digits do not submit by themselves, so the editor's Done action is fired by hand to
        // get the length error.
        code.onEditorAction(EditorInfo.IME_ACTION_DONE)
        TestSupport.idle()
        assertEquals("Code should be 6 digits long!", code.error)

        // Adds one modulo 1000000 and left-pads to six digits, so the result is always a different
        // six-digit code. For example, 000123 becomes 000124 and 999999 wraps to 000000.
        val wrong = ((PhoneAuthProvider.getLastSentCode().toInt() + 1) % 1000000).toString().padStart(6, '0')
        type(activity, R.id.editTextCode, wrong)
        assertEquals("Enter incorrect code", code.error)
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertEquals(R.id.confirmCodeFragment, destination(activity))
        // A failed attempt is still written to the login log, with an errorMessage that starts
        // with the verification code text.
        assertTrue((loginLog()["errorMessage"] as String).startsWith("The sms verification code"))
    }

    @Test
    fun newFacebookUserRegistersAProfileAndReachesMain() {
        TestSupport.resetStore()
        val activity = login()
        // For an unknown account, the Facebook click alone lands on the registration welcome and
        // logs type FACEBOOK with the numeric id.
        click(activity, R.id.btnLoginFacebook)
        assertEquals(R.id.welcomeToRegisterFragment, destination(activity))
        assertEquals("FACEBOOK", loginLog()["type"])
        assertEquals("100000000000001", loginLog()["facebookId"])

        click(activity, R.id.btnStart)
        // Moving the avatar carousel to page 2 before confirming picks the third avatar, stored as
        // avatar_type_three.
        activity.findViewById<ViewPager>(R.id.carouselAvatar).currentItem = 2
        click(activity, R.id.btnSelectedAvatar)
        assertEquals(R.id.registerFragment, destination(activity))
        type(activity, R.id.editFirstName, "Dara")
        type(activity, R.id.editLastName, "Sok")
        click(activity, R.id.editBirthDate)
        // Row 30 of the birth-date picker and row 1 of the grade picker end up stored as birthDate
        // 2010 and grade 8, with levelId L8. The grade field shows the text asserted below.
        TestSupport.clickRow(ShadowDialog.getLatestDialog().findViewById(R.id.recyclerViewBirthOfDate), 30)
        click(activity, R.id.editGrade)
        TestSupport.clickRow(ShadowDialog.getLatestDialog().findViewById(R.id.recyclerViewGrade), 1)
        assertEquals("ថ្នាក់ទី៨", activity.findViewById<EditText>(R.id.editGrade).text.toString())
        click(activity, R.id.btnSubmit)

        TestSupport.follow(activity, MainActivity::class.java)
        val user = doc("users/$facebookUid")!!
        assertEquals("avatar_type_three", user["avatar"])
        assertEquals("Dara", user["firstName"])
        assertEquals(2010L, user["birthDate"])
        assertEquals(8L, user["grade"])
        assertEquals("L8", user["levelId"])
        assertEquals("100000000000001", user["facebookId"])
        assertEquals(1L, user["status"])
        // size() returns an Int, so this compares with 1, not 1L.
        assertEquals(1, FirebaseFirestore.getInstance().collection("users/$facebookUid/userDevices").get().result.size())
    }

    @Test
    fun existingFacebookUserGoesToMain() {
        TestSupport.resetStore(mapOf("users/$facebookUid" to profile(facebookUid)))
        FirebaseAuth.getInstance().resetForTests(facebookUid)
        val activity = login()

        click(activity, R.id.btnLoginFacebook)

        TestSupport.follow(activity, MainActivity::class.java)
    }

    @Test
    fun registerAsksForEachEmptyFieldInOrder() {
        TestSupport.resetStore()
        // The signed-in profile gets an empty firstName through extra. Opening with isRegister
        // then starts at avatar selection with the back button invisible.
        TestSupport.signIn(extra = mapOf("firstName" to ""))
        val activity = login(isRegister = true)
        assertEquals(R.id.selectAvatarFragment, destination(activity))
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.btnBack).visibility)
        click(activity, R.id.btnSelectedAvatar)

        val fields = listOf(
            Triple(R.id.editFirstName, "Input your first-name!", "Dara"),
            Triple(R.id.editLastName, "Input your last-name!", "Sok"),
            Triple(R.id.editBirthDate, "Input your birth of date!", "2010"),
            Triple(R.id.editGrade, "Input your grade!", "7")
        )
        // Each submit reports only the first empty field. Filling that field moves the next
        // submit's error on, in the order first name, last name, birth date, grade.
        for ((id, message, value) in fields) {
            click(activity, R.id.btnSubmit)
            assertEquals(message, activity.findViewById<EditText>(id).error)
            type(activity, id, value)
        }
        // Grade is typed after the last submit, so no submit ran with all four fields filled and
        // none of them started an activity.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun termsLinkOpensTheTermsPage() {
        TestSupport.resetStore()
        val activity = login()
        click(activity, R.id.tvTerms)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The link opens an ACTION_VIEW intent whose data is the terms URL string resource.
        assertEquals(activity.getString(R.string.tesdopi_terms_and_conditions_url), intent.dataString)
    }

    @Test
    fun disabledUserIsBlockedAndOkSignsOutToTheLauncher() {
        // status 0 in the seeded profile is what leads to the disabled popup; the regular profile
        // uses 1.
        TestSupport.resetStore(mapOf("users/$facebookUid" to profile(facebookUid) + ("status" to 0)))
        FirebaseAuth.getInstance().resetForTests(facebookUid)
        val activity = login()
        click(activity, R.id.btnLoginFacebook)

        val popup = ShadowDialog.getLatestDialog() as DisableUserPopup
        assertTrue(popup.isShowing)
        // The sign-in spinner is gone, only the popup stays
        assertEquals(listOf(popup), ShadowDialog.getShownDialogs().filter { it.isShowing })
        assertTrue(popup.findViewById<TextView>(R.id.tvTitle).text.contains("disabled"))
        // OK signs the user out, starts LauncherActivity and finishes the login screen, as the
        // three checks below confirm.
        popup.findViewById<View>(R.id.btnOk).performClick()
        TestSupport.idle()

        assertNull(FirebaseAuth.getInstance().currentUser)
        assertEquals(LauncherActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    /**
     * Fields of an existing user's profile. Callers extend or override them with +, and the
     * right-hand pair wins a duplicate key.
     */
    private fun profile(uid: String): Map<String, Any?> = mapOf(
        "id" to uid, "firstName" to "Dara", "lastName" to "Sok", "avatar" to "avatar_type_one", "avatarType" to "png",
        "grade" to 7, "birthDate" to 2010, "levelId" to "L7", "role" to 0, "status" to 1, "totalCoin" to 0,
        "isPremium" to false, "isTrial" to false
    )
}
