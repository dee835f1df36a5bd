/*
 * Checks MainActivity's home screen under Robolectric: what it shows for the signed-in learner,
 * where its cards, toolbar buttons and bottom tabs lead, and how the premium banner follows the
 * user's plan. Each test starts from a reset store, writes extra Firestore documents through add,
 * builds the activity with main, and then asserts views, the next started intent or the navigation
 * destination. Helpers read the shown fragment from the nested navigation host and lay out
 * RecyclerViews by hand, so their rows exist before they are tapped.
 */
package com.soldenia.tesdopi

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation
import androidx.recyclerview.widget.RecyclerView
import com.soldenia.tesdopi.model.IntentUserCourse
import com.soldenia.tesdopi.view.course.core.SectionActivity
import com.soldenia.tesdopi.view.goalsetting.GoalSettingActivity
import com.soldenia.tesdopi.view.main.HomeFragment
import com.soldenia.tesdopi.view.main.MainActivity
import com.soldenia.tesdopi.view.notification.NotificationActivity
import com.soldenia.tesdopi.view.payment.PaymentActivePlanActivity
import com.soldenia.tesdopi.view.setting.UserSettingMainActivity
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class HomeJobTest {

    /**
     * Runs before each test; tests then add only the documents they need on top.
     */
    @Before
    fun setUp() = TestSupport.resetStore()

    private fun main(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestSupport.idle()
        return activity
    }

    /**
     * The activity's primary navigation fragment hosts the navigation; its own primary navigation
     * fragment is the destination on screen.
     */
    private fun current(activity: MainActivity): Fragment =
        activity.supportFragmentManager.primaryNavigationFragment!!.childFragmentManager.primaryNavigationFragment!!

    private fun destination(activity: MainActivity) =
        Navigation.findNavController(activity, R.id.main_host_fragment).currentDestination!!.id

    /**
     * Null when nothing was started; like every nextStartedActivity read, it removes the intent it
     * returns.
     */
    private fun startedName(activity: Activity) = shadowOf(activity).nextStartedActivity?.component?.className

    private fun item(recycler: RecyclerView, position: Int): View {
        // measure(0, 0) passes an UNSPECIFIED spec, and the 2000 by 2000 layout then binds the
        // rows so findViewHolderForAdapterPosition finds them; a position still unbound fails the
        // !!.
        recycler.measure(0, 0); recycler.layout(0, 0, 2000, 2000)
        return recycler.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun add(path: String, fields: Map<String, Any?>) {
        FirebaseFirestore.getInstance().document(path).set(fields)
        // Idles after the write, before the activity is built or checked.
        TestSupport.idle()
    }

    private fun banner(activity: MainActivity) =
        activity.findViewById<View>(R.id.layoutIsPremium).findViewById<TextView>(R.id.tvSectionTitle).text.toString()

    @Test
    fun homeShowsTheLearnerAndTheirLastLesson() {
        // totalCoin 12 is shown as the text 12 in the toolbar.
        val uid = TestSupport.signIn(extra = mapOf("totalCoin" to 12))
        // A COURSE home entry with 1 of 4 learned fills recyclerViewCourse and hides the Start
        // learning prompt.
        add("users/$uid/userHomes/C1", mapOf(
            "id" to "C1", "type" to "COURSE", "userId" to uid, "status" to 1, "levelId" to "L7",
            "totalLearn" to 4, "completedLearn" to 1,
            "card" to mapOf("color" to "#6BBAFF", "en" to mapOf("title" to "Adding"), "km" to mapOf("title" to "Adding"))
        ))
        val activity = main()
        assertTrue(current(activity) is HomeFragment)
        assertEquals("12", activity.findViewById<TextView>(R.id.textCoinValue).text.toString())
        // A user signed in without premium sees no premium badge and does see the Become premium
        // card.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.imageProfilePremium).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layoutBecomePremium).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.layoutStartLearning).visibility)

        item(activity.findViewById(R.id.recyclerViewCourse), 0).findViewById<View>(R.id.cardView).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(SectionActivity::class.java.name, intent.component!!.className)
        // The course card passes the entry's id C1 as courseId in USER_COURSE_DATA.
        assertEquals("C1", (intent.getSerializableExtra("USER_COURSE_DATA") as IntentUserCourse).courseId)

        // Top-section item 0 navigates inside MainActivity instead of starting an activity.
        item(activity.findViewById(R.id.recyclerViewTopSection), 0).findViewById<View>(R.id.card).performClick()
        TestSupport.idle()
        assertEquals(R.id.courseSubjectFragment, destination(activity))
    }

    @Test
    fun examNavigatesWithTheLevelAndDiagnoseAndReviewAreComingSoon() {
        TestSupport.signIn()
        val activity = main()
        val features = activity.findViewById<RecyclerView>(R.id.recyclerViewTopSection)
        // Items 2 and 3 only show a dialog and leave the destination on home; ShadowDialog.reset()
        // before each tap keeps the previous item's dialog from being checked.
        for (position in listOf(2, 3)) {
            ShadowDialog.reset()
            item(features, position).findViewById<View>(R.id.card).performClick()
            assertTrue(ShadowDialog.getLatestDialog().isShowing)
            assertEquals(R.id.homeFragment, destination(activity))
        }
        // Item 1 goes to examPrepFragment with levelId L7 in its arguments.
        item(features, 1).findViewById<View>(R.id.card).performClick()
        TestSupport.idle()
        assertEquals(R.id.examPrepFragment, destination(activity))
        assertEquals("L7", current(activity).requireArguments().getString("levelId"))
    }

    @Test
    fun toolbarAndBottomNavigationOpenTheirScreens() {
        TestSupport.signIn()
        val activity = main()
        // Each toolbar button starts an activity, checked against the next started intent.
        mapOf(
            R.id.btnProfile to UserSettingMainActivity::class.java,
            R.id.btnPremium to PaymentActivePlanActivity::class.java,
            R.id.btnNotification to NotificationActivity::class.java
        ).forEach { (button, screen) ->
            activity.findViewById<View>(button).performClick()
            assertEquals(screen.name, startedName(activity))
        }
        // homeFragment comes last, so the loop ends where it began, and each tab's destination is
        // checked after idling.
        for (tab in listOf(R.id.myCourseFragment, R.id.funFragment, R.id.coachingFragment, R.id.resourceFragment, R.id.homeFragment)) {
            activity.findViewById<View>(tab).performClick()
            TestSupport.idle()
            assertEquals(tab, destination(activity))
        }
    }

    @Test
    fun bannerShowsTrialBeforePremiumWithItsDuration() {
        val uid = TestSupport.signIn(premium = true, extra = mapOf("isTrial" to true))
        // An active plan with duration 3 that ends 90 days from now, at 86,400,000 ms a day.
        add("users/$uid/userPlans/UP1", mapOf("userId" to uid, "planId" to "P1", "duration" to 3, "status" to 1,
            "endDate" to Timestamp(Date(System.currentTimeMillis() + 86_400_000L * 90))))
        val activity = main()
        // While isTrial is true, the banner says trial and the Become premium card is hidden.
        assertEquals("Premium (trial)", banner(activity))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.layoutBecomePremium).visibility)

        // Updating the user document while the screen is open changes the banner in place, without
        // building a new activity.
        FirebaseFirestore.getInstance().document("users/$uid").update("isTrial", false)
        TestSupport.idle()
        assertEquals("Premium \u17e3 \u1781\u17c2", banner(activity))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.imageProfilePremium).visibility)
        // More detail opens the payment plan screen.
        activity.findViewById<View>(R.id.btnMoreDetail).performClick()
        assertEquals(PaymentActivePlanActivity::class.java.name, startedName(activity))
    }

    @Test
    fun newLearnerIsOfferedToStartLearningAndPremium() {
        TestSupport.signIn()
        val activity = main()
        // With no home entries and no plan, the course list and the premium banner are both
        // hidden.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.recyclerViewCourse).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.layoutIsPremium).visibility)
        activity.findViewById<View>(R.id.btnBecomePremium).performClick()
        assertEquals(PaymentActivePlanActivity::class.java.name, startedName(activity))
        activity.findViewById<View>(R.id.btnStartLearning).performClick()
        TestSupport.idle()
        assertEquals(R.id.courseSubjectFragment, destination(activity))
    }

    @Test
    fun goalCardOpensGoalSettingWhoseButtonSignsOut() {
        TestSupport.signIn()
        val activity = main()
        // The goal card starts GoalSettingActivity, whose log-out button leaves FirebaseAuth with
        // no current user.
        activity.findViewById<View>(R.id.layoutGoalSetting).performClick()
        val goal = TestSupport.follow(activity, GoalSettingActivity::class.java)
        goal.findViewById<View>(R.id.btnLogOut).performClick()
        assertNull(FirebaseAuth.getInstance().currentUser)
    }
}
